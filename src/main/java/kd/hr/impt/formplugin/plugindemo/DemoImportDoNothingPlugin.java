/*
 * Sets "donothing" as the operation that saves imported data once the import context is
 * initialized.
 */
package kd.hr.impt.formplugin.plugindemo;

import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 导入时使用donothing操作标识
 *
 */
public class DemoImportDoNothingPlugin extends HRDataBaseList implements HRImportPlugin {
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        //设置操作标识
        args.setSubmitOP("donothing");
    }
}
