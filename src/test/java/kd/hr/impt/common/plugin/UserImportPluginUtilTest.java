/*
 * Checks how UserImportPluginUtil.getHRImportPlugin merges plugins from the global system
 * property, the operation's class list, a given plugin list and the template's JSON list. The
 * expected order is global, operation, list, template, followed by one plugin added while loading.
 * A class already loaded is not repeated. Disabled template entries and classes that are not
 * plugins, such as StringBuilder, are dropped.
 */
package kd.hr.impt.common.plugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.formplugin.plugindemo.AfterDataTempStorePlugin;
import kd.hr.impt.formplugin.plugindemo.DemoImportPlugin;
import kd.hr.impt.formplugin.plugindemo.F7UniqueValMapPlugin;

import org.junit.After;
import org.junit.Test;

public class UserImportPluginUtilTest {

    private static final String DEMO = "kd.hr.impt.formplugin.plugindemo.";

    @After
    public void clearGlobalPlugins() {
        // Clearing the property keeps the global plugin from reaching other tests.
        System.clearProperty("hies.global.plugins");
    }

    @Test
    public void loadsEachSourceInOrderEachClassOnceAndDropsNonPlugins() {
        // DemoDynamicLoadPlugin adds DemoImportIgnoreFieldPlugin in afterLoadUserPlugin, which sees the live list.
        System.setProperty("hies.global.plugins", DEMO + "DemoImportPlugin");
        String opPlugins = DEMO + "DemoDynamicLoadPlugin," + DEMO + "DemoImportPlugin,java.lang.StringBuilder";
        List<HRImportPlugin> listPlugins = Arrays.asList(new F7UniqueValMapPlugin(), new DemoImportPlugin());
        String tplPlugins = "[{\"Enabled\":true,\"ClassName\":\"" + AfterDataTempStorePlugin.class.getName() + "\"},"
            + "{\"Enabled\":false,\"ClassName\":\"" + DEMO + "ImptBeforeWriteDataPlugin\"},"
            + "{\"Enabled\":true,\"ClassName\":\"" + DEMO + "DemoDynamicLoadPlugin\"}]";

        List<HRImportPlugin> plugins = UserImportPluginUtil.getHRImportPlugin(opPlugins, tplPlugins, listPlugins,
            null, new ConcurrentHashMap<>(), new ArrayList<>());

        List<String> names = new ArrayList<>();
        plugins.forEach(plugin -> names.add(plugin.getClass().getSimpleName()));
        // DemoImportPlugin comes from the global property, so its later repeats are dropped.
        // DemoDynamicLoadPlugin comes once from the operation list, F7UniqueValMapPlugin from the
        // list, and AfterDataTempStorePlugin from the template. The disabled
        // ImptBeforeWriteDataPlugin is absent, and DemoImportIgnoreFieldPlugin comes last.
        assertEquals(Arrays.asList("DemoImportPlugin", "DemoDynamicLoadPlugin", "F7UniqueValMapPlugin",
            "AfterDataTempStorePlugin", "DemoImportIgnoreFieldPlugin"), names);
    }
}
