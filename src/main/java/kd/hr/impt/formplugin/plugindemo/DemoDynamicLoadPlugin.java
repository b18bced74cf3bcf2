/*
 * Registers DemoImportIgnoreFieldPlugin as an extra user plugin, and tells template validation to
 * skip the controlFlag and cusfield columns of jnc_course.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 用户参数设置演示插件
 *
 */
public class DemoDynamicLoadPlugin implements HRImportPlugin {

    public static final String ENTITY_NAME = "jnc_course";

    public static final String ENTITY_FIELD = "textfield";

    public static final String CUS_FIELD = "cusfield";

    public static final String CONTROL_FLAG = "controlFlag";
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        //加载自己的用户插件
        args.getUserPlugin().add(new DemoImportIgnoreFieldPlugin());
        // The extra plugin is already in the list when the interface's default handler runs.
        HRImportPlugin.super.afterLoadUserPlugin(args);
    }

    /**
     * Keys are entity names and values are the fields to skip. Only jnc_course is listed, so
     * templates for any other entity are still checked field by field.
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        //开始导入后模板选择并且选择导入全部字段后模板校验需要忽略的部分字段,这样才能加上自定义字段
        Map<String, List<String>> ignoreValidateMap = new HashMap<>();
        List<String> list = new LinkedList<>();
        list.add(CONTROL_FLAG);
        list.add(CUS_FIELD);
        ignoreValidateMap.put(ENTITY_NAME,list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }
}
