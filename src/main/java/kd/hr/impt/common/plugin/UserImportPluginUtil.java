/*
 * Builds the ordered list of import plugins for one import run from five sources: the global
 * config JSON, the default plugins for the given entities, comma-separated operation plugins,
 * plugin objects passed in, and the template config JSON. initPlugin goes through these sources in
 * that order and shares one list of loaded class names across them, so a class named by an earlier
 * source is never added again by a later one. setPluginInstance creates each instance by class
 * name. getHRImportPlugin then fires the afterLoadUserPlugin event and may drop the history-model
 * plugin when the handler asks for it.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.business.DefaultImportPluginService;

@ExcludeFromJacocoGeneratedReport
public class UserImportPluginUtil {
    private static final Log logger = LogFactory.getLog(UserImportPluginUtil.class);
    /**
     * Returns the plugin list in load order, after the afterLoadUserPlugin handlers have run; an
     * empty result skips the event entirely.
     */
    public static List<HRImportPlugin> getHRImportPlugin(String opPlugins, String tplPlugins,
                                                         List<HRImportPlugin> listPlugins, String extParams,
                                                         ConcurrentHashMap<String, Object> customParams,
                                                         List<String> entitys){

        //默认插件
        List<String> defaultPlugins = DefaultImportPluginService.getDefaultPlugins(entitys);
        logger.info("entitys:{} defaultPlugins:{}", entitys,defaultPlugins);

        // The source order here fixes both the order in which plugins appear and which source wins
        // when two sources name the same class.
        List<HRImportPlugin> userPluginInstances = initPlugin(HIESUtil.getGlobalPlugins(),defaultPlugins,opPlugins,tplPlugins,listPlugins,HRImportPlugin.class);

        if(CollectionUtils.isNotEmpty(userPluginInstances)) {
            //触发AfterLoadUserPlugin事件，此时需要避免用户在处理事件时，对userPluginInstances进行增加或删除操作
            List<HRImportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams,customParams);
            // The handler receives the original list through args, while the event itself is fired
            // over the copy.
            args.setUserPlugin(userPluginInstances);
            //触发事件
            HRImpPluginEngine.fireImptPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
            if(args.isRemoveHisModelPlugin()){
                //删除插件
                removePlugin(userPluginInstances,"HisModelComHRImptPlugin");
            }
        }
        return userPluginInstances;
    }

    /**
     * Matches on the simple class name, ignoring case. If several plugins match, only the last one
     * found in the loop is removed, and if none match the list is left unchanged.
     */
    private static void removePlugin(List<HRImportPlugin> userPluginInstances, String removePluginName) {
        HRImportPlugin pluginToRemove = null;
        for(HRImportPlugin plugin: userPluginInstances){
            if(plugin.getClass().getSimpleName().equalsIgnoreCase(removePluginName)){
                pluginToRemove = plugin;
            }
        }
        if (pluginToRemove!= null){
            userPluginInstances.remove(pluginToRemove);
        }

    }

    /**
     * 加载用户导入插件：全局插件、默认插件、操作插件、参数传入的插件列表、模板配置的插件，按类名去重
     */

    private static <T> List<T> initPlugin(String globalPlugins, List<String> defaultPlugins,
                                                                 String opPlugins, String tplPlugins, List<T> listPlugins,Class<T> cls) {

        // Linked lists keep insertion order, so the result follows the source order used below.
        List<T> userPluginInstances = new LinkedList<>();
        //已加载的className
        List<String> userPluginClassList = new LinkedList<>();


        // Expects a JSON array of objects with Enabled and ClassName; disabled entries are skipped
        // and distinct drops repeats within this source only, while repeats across sources are
        // caught by userPluginClassList.
        if (StringUtils.isNotEmpty(globalPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(globalPlugins);
            jsonArray.stream().map(obj -> (JSONObject) obj)
                    .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName"))
                    .distinct()
                    .forEach(classPath ->
                            setPluginInstance(userPluginInstances, userPluginClassList, classPath,cls));
        }

        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins
                    .forEach(classPath ->
                            setPluginInstance(userPluginInstances, userPluginClassList, classPath,cls));
        }

        if (StringUtils.isNotEmpty(opPlugins)) {
            // The split does not trim, so "a, b" yields the class path " b" with its leading
            // space.
            Arrays.stream(opPlugins.split(","))
                    .distinct()
                    .forEach(classPath ->
                            setPluginInstance(userPluginInstances, userPluginClassList, classPath,cls));
        }

        //参数传入的插件列表
        if (HRCollUtil.isNotEmpty(listPlugins)) {
            listPlugins.forEach(plugin -> {
                // Passed-in objects are keyed by canonical class name in the same list as the
                // class paths from other sources. A plugin whose class was already loaded by name
                // is skipped, and later template entries for its class are skipped too.
                String className = plugin.getClass().getCanonicalName();
                if (userPluginClassList.contains(className)) {
                    return;
                }
                userPluginClassList.add(className);
                userPluginInstances.add(plugin);
            });
        }

        if (StringUtils.isNotEmpty(tplPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream().map(obj -> (JSONObject) obj)
                    .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName"))
                    .distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances,
                            userPluginClassList,classPath,cls));
        }

        return userPluginInstances;
    }

    /**
     * 去重设置并创建插件实例
     */
    private static <T> void setPluginInstance(List<T> userPluginInstances,
                                                  List<String> userPluginClassList,
                                                  String classPath,
                                              Class<T> cls) {
        // Null or empty class paths, such as a config entry without ClassName, are ignored.
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        // The name is recorded before creation, so a class that fails to load or is not an
        // HRImportPlugin still counts as loaded and no later source retries it.
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            // Only HRImportPlugin instances requested with cls of that simple name are kept; other
            // created objects are silently dropped.
            if (cls.getSimpleName().equalsIgnoreCase(HRImportPlugin.class.getSimpleName())&&instance instanceof HRImportPlugin) {
                userPluginInstances.add((T) instance);
            }
        } catch (Throwable ex) {
            // Any Throwable from creation is logged and the run continues without that plugin.
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }

    }
}
