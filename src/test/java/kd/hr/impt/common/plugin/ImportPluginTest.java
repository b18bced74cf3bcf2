/*
 * Tests drive imports end to end through the start page with plug-ins named by class, and also
 * call the plug-in engine directly with hand-built contexts and event args. importRows writes rows
 * into a stored template, uploads the workbook, clicks start and waits for the page to report
 * finished; MemoryStore rows then show what was saved. The nested plug-ins and handlers are
 * created by the import from their class names, so they report what they observe through static
 * fields that the tests set up and read back. Before every test the store is cleared and the
 * example inputs are reloaded.
 */
package kd.hr.impt.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.ExampleStore;
import example.ImportJob;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.hr.impt.core.validate.ParamsSeen;
import kd.hr.impt.formplugin.plugindemo.BeforeTempStoreInstorePlugin;
import kd.hr.impt.formplugin.plugindemo.DemoImportDoNothingPlugin;
import kd.hr.impt.formplugin.plugindemo.DemoImportIgnoreFieldPlugin;
import kd.hr.impt.formplugin.plugindemo.ExcludeMultiEntityDbTranPlugin;
import kd.hr.impt.formplugin.plugindemo.F7UniqueValMapPlugin;
import kd.hr.impt.formplugin.plugindemo.MultiEntityDbTranOrderBySeqPlugin;

/** Import plug-ins named on the start page, and the rules of the plug-in engine. */
public class ImportPluginTest {

    /**
     * Gives each test a fresh directory for its workbooks, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadExampleInput() throws Exception {
        // Clearing first keeps rows saved by an earlier test out of the row counts compared below.
        MemoryStore.clear();
        ExampleStore.load("example/input/import.json");
        ExampleStore.load("example/input/plugins.json");
    }

    @Test
    public void aPluginNamedOnTheStartPageChangesWhatIsSaved() throws Exception {
        importRows("jnc_course", 2201L, DemoImportIgnoreFieldPlugin.class.getName(),
            new String[][] {{"number=C01", "name.zh_CN=Java"}, {"number=C01", "name.zh_CN=Java again"}});

        // the number gets "_777" after parsing and again before validating; repeated rows are not refused
        List<String> numbers = new ArrayList<>();
        MemoryStore.rows("jnc_course").forEach(course -> numbers.add(course.getString("number")));
        assertEquals(Arrays.asList("C01_777_777", "C01_777_777"), numbers);
    }

    @Test
    public void everyEventNameReachesTheMethodOfItsName() throws Exception {
        // The two query events are added beside the constants read by reflection; one starts with
        // a capital letter, so the assertion below expects the engine to match event names to
        // methods after uncapitalizing them, as in "AfterQueryRefBd" reaching afterQueryRefBd.
        List<String> events = new ArrayList<>(Arrays.asList("beforeQueryRefBd", "AfterQueryRefBd"));
        for (Field field : ImportEventConstant.class.getFields()) {
            // Reading with a null target works because the fields are static; every public field
            // is cast to String.
            events.add((String) field.get(null));
        }
        Set<String> reached = new TreeSet<>();
        for (String event : events) {
            List<String> calls = new ArrayList<>();
            // A fresh proxy per event records each interface method invoked, so exactly one call,
            // of the matching name, is expected per event.
            HRImportPlugin plugin = (HRImportPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HRImportPlugin.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
            HRImpPluginEngine.fireImptPluginEvent(Collections.singletonList(plugin), event, argsFor(event));
            assertEquals(Collections.singletonList(StringUtils.uncapitalize(event)), calls);
            reached.addAll(calls);
        }
        Set<String> methods = new TreeSet<>();
        Arrays.stream(HRImportPlugin.class.getDeclaredMethods()).forEach(method -> methods.add(method.getName()));
        // Comparing with every declared method shows that the events together reach all of
        // HRImportPlugin's methods, leaving none unreachable.
        assertEquals(methods, reached);
    }

    @Test
    public void afterInitContextCopiesEachPluginsSettingsBack() {
        // The context starts with multiEntityDbTranSeq ["lc_importtest1"], an empty extOption map
        // and a template whose import type is "new".
        ImportContext context = context();
        List<HRImportPlugin> plugins = Arrays.asList(new MultiEntityDbTranOrderBySeqPlugin(),
            new ExcludeMultiEntityDbTranPlugin(), new DemoImportDoNothingPlugin(), new DemoImportIgnoreFieldPlugin(),
            new BeforeTempStoreInstorePlugin());

        // All five plug-ins write into the one context through the dto, which is why the checks
        // read the context and not the args; the sequence grows from the single entry context()
        // put in to three entries.
        HRImpPluginEngine.fireImptPluginEvent(plugins, "afterInitContext", dto(context));

        assertEquals(Arrays.asList("lc_importtest1", "lc_importtest3", "lc_importtest2"),
            context.getMultiEntityDbTranSeq());
        assertEquals(Collections.singleton("lc_importkuaku"), context.getExcludeMultiEntityDbTran());
        assertEquals("donothing", context.getExtOption().get("submitOP"));
        assertEquals(Boolean.TRUE, context.getExtOption().get("disableRepeatDataValidator"));
        // a custom instore takes effect in serial mode only
        assertNull(context.getCustomInstoreParam());
        // The same plug-ins run again on the same context, now in serial mode; only this second
        // round leaves a custom instore param, with sync and group both set.
        context.setSerialModel(true);
        HRImpPluginEngine.fireImptPluginEvent(plugins, "afterInitContext", dto(context));
        assertTrue(context.getCustomInstoreParam().isSync() && context.getCustomInstoreParam().isGroup());
    }

    @Test
    public void aThrowingPluginIsCountedAndStopsTheLaterOnes() {
        ImportStart importStart = new ImportStart(context());
        // The Monitor is registered under its simple class name so that getMonitor finds it and
        // the exception count can be read from its trace afterwards.
        importStart.getWorkers().put(Monitor.class.getSimpleName(), new Monitor(importStart));
        List<String> calls = new ArrayList<>();
        // Each anonymous plug-in overrides only beforeValidate, so HRImportPlugin's other methods
        // have default bodies.
        importStart.getImportContext().setUserPluginInstances(Arrays.asList(new HRImportPlugin() {
            @Override
            public void beforeValidate(BeforeValidateEventArgs args) {
                throw new IllegalStateException("plug-in failed");
            }
        }, new HRImportPlugin() {
            @Override
            public void beforeValidate(BeforeValidateEventArgs args) {
                calls.add("second");
            }
        }));

        // This overload takes the ImportStart, whose context holds the plug-ins, and the plug-in's
        // exception comes out with its own type.
        assertThrows(IllegalStateException.class, () -> HRImpPluginEngine.fireImptPluginEvent(importStart,
            "beforeValidate", new BeforeValidateEventArgs(importStart.getImportContext(), new ArrayList<>())));

        // A count of one: the first plug-in threw once and the second was never called.
        assertEquals(1, importStart.getMonitor().getImportTrace().getOther().get("pluginExceptionCount"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void customHandlersRunBeforeOrAfterTheBuiltInCheckOrInItsPlace() throws Exception {
        // A row with a number and no name, which the built-in must-fill check reports as one
        // error.
        String[][] noName = {{"number=LC010"}};
        int stored = MemoryStore.rows("lc_importtest1").size();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // registered AFTER first: the order of the roles decides, not the order of registration
        Handlers.handlers = Arrays.asList(new Seen(ValidatorOrderEnum.AFTER, seen), new Seen(ValidatorOrderEnum.BEFORE, seen));
        importRows("lc_importtest1", 2001L, Handlers.class.getName(), noName);
        assertEquals("each saw the rows with errors so far", Arrays.asList("BEFORE:0", "AFTER:1"), seen);
        assertEquals(stored, MemoryStore.rows("lc_importtest1").size());

        seen.clear();
        // With the built-in check replaced and the ignoring handler not run, nothing reports the
        // missing name, so the row is saved and the count grows by one.
        Handlers.handlers = Arrays.asList(new Seen(ValidatorOrderEnum.IGNORE, seen), new Seen(ValidatorOrderEnum.REPLACE, seen));
        importRows("lc_importtest1", 2001L, Handlers.class.getName(), noName);
        assertEquals("the ignoring handler does not run, the built-in neither", Arrays.asList("REPLACE:0"), seen);
        assertEquals(stored + 1, MemoryStore.rows("lc_importtest1").size());
    }

    @Test
    public void eachBatchIsValidatedWithTheMapsThePluginGaveIt() throws Exception {
        // more bills than one batch holds
        String[][] rows = new String[1001][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[] {"number=B" + i, "name.zh_CN=Bill " + i};
        }
        BatchMaps.seen.clear();
        BatchMaps.twoBatches = new CountDownLatch(2);
        importRows("lc_importtest1", 2001L, BatchMaps.class.getName(), rows);
        assertEquals("two batches were validated at once", 0, BatchMaps.twoBatches.getCount());
        BatchMaps.seen.forEach((own, seen) -> assertEquals(own, seen));
    }

    @Test
    public void aPluginsExtraUniqueFieldIsAddedForOneRowAtATime() throws Exception {
        // Two plug-ins are named in one comma-separated string.
        importRows("lc_importtest1", 2206L, F7UniqueValMapPlugin.class.getName() + "," + KeysSeen.class.getName(),
            new String[][] {{"number=LC007", "name.zh_CN=Seventh"}, {"number=LC008", "name.zh_CN=Eighth"}});
        assertEquals("the template's unique key, as the exists check left it",
            Collections.singletonList("number"), KeysSeen.keys);
    }

    /** Notes the unique key of lc_importtest1 in the params, after the built-in checks. */
    public static class KeysSeen implements HRImportPlugin {

        /**
         * Static because the import makes its own instance of the plug-in from the class name.
         */
        static List<String> keys;

        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            // Copying the list keeps what was recorded from changing if the params' list is
            // changed later.
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ParamsSeen(
                (bills, params) -> keys = new ArrayList<>(params.getUniqueKeyFieldsMap().get("lc_importtest1"))));
        }
    }

    /** Gives each batch a unique-value map naming its first row, and notes the map its checks get. */
    public static class BatchMaps implements HRImportPlugin {

        /**
         * Batches may be validated on different threads that put at the same time.
         */
        static final Map<String, String> seen = new ConcurrentHashMap<>();

        /**
         * Set anew by the test before each import, since a latch cannot be reset.
         */
        static CountDownLatch twoBatches;

        @Override
        public void beforeValidate(BeforeValidateEventArgs args) {
            // A batch with no bills gets no map, and the guard keeps get(0) off an empty list.
            if (!args.getBillDatas().isEmpty()) {
                // The value is the batch's first start index, the same index the handler uses as
                // its key, so a batch that sees its own map records equal key and value.
                args.setEntityExtUniqueValMap(
                    Collections.singletonMap("batch", String.valueOf(args.getBillDatas().get(0).getStartIndex())));
            }
        }

        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            // ParamsSeen keeps the params per thread, so the handler reads the map of the batch
            // its thread is validating.
            args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new ParamsSeen((bills, params) -> {
                // Returning before the count-down means only batches with bills count toward the
                // latch.
                if (bills.isEmpty()) {
                    return;
                }
                // Each batch with bills counts down once, then waits up to ten seconds for the
                // count to reach zero, so two batches on separate threads overlap while their maps
                // are read.
                twoBatches.countDown();
                try {
                    // The await result is ignored: after a timeout the handler goes on, so a lone
                    // batch is delayed, not stuck.
                    twoBatches.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                seen.put(String.valueOf(bills.get(0).getStartIndex()), params.getEntityExtUniqueValMap().get("batch"));
            }));
        }
    }

    /** Registers the handlers of a test on the must-fill check. */
    public static class Handlers implements HRImportPlugin {

        static List<AbstractValidateHandler> handlers;

        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            // All handlers go to the same must-fill check, each with its own role.
            handlers.forEach(handler -> args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, handler));
        }
    }

    /** Notes its role and the number of rows with errors when it runs. */
    static class Seen extends AbstractValidateHandler {

        private final ValidatorOrderEnum role;

        private final List<String> seen;

        Seen(ValidatorOrderEnum role, List<String> seen) {
            this.role = role;
            this.seen = seen;
        }

        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return role;
        }

        @Override
        public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
            if (!billDataList.isEmpty()) {
                // The count is the sum of the sizes of the per-row error maps: one row with one
                // missing field gives "AFTER:1"; an empty batch records nothing.
                seen.add(role + ":" + importLog.getRowErrors().values().stream().mapToInt(Map::size).sum());
            }
        }
    }

    /** Fills the stored template with rows and imports it from the start page with the plug-ins named. */
    private void importRows(String formId, long tplId, String importPlugin, String[][] rows) throws Exception {
        // Created inside the rule's folder so it is deleted with it.
        File file = File.createTempFile("rows", ".xlsx", folder.getRoot());
        ImportJob.fillTemplate(tplId, rows, file.getPath());
        FormView page = ImportJob.openStartPage(formId, importPlugin);
        ImportJob.upload(page, file);
        page.click("btnstart");
        // Any end state other than "finished" fails the test before the stored rows are read.
        assertEquals("finished", ImportJob.awaitEnd(page));
    }

    private static ImportContext context() {
        ImportContext context = new ImportContext();
        context.setExtOption(new HashMap<>());
        // A mutable list, so plug-ins can add to and reorder it.
        context.setMultiEntityDbTranSeq(new ArrayList<>(Collections.singletonList("lc_importtest1")));
        DynamicObject tpl = new DynamicObject(EntityMetadataCache.getDataEntityType("hies_diaetplconf"));
        tpl.set("importtype", "new");
        context.setTpl(tpl);
        return context;
    }

    private static ImportContextArgsDto dto(ImportContext context) {
        ImportContextArgsDto dto = new ImportContextArgsDto(context);
        dto.setImportContext(context);
        return dto;
    }

    /** Event args of the type the event's method takes, made with the context where a constructor asks for it. */
    private static AbstractEventArgs argsFor(String event) throws Exception {
        // Matching ignores case so "AfterQueryRefBd" finds afterQueryRefBd; get throws if no
        // method matches.
        Method method = Arrays.stream(HRImportPlugin.class.getDeclaredMethods())
            .filter(m -> m.getName().equalsIgnoreCase(event)).findFirst().get();
        Class<?> type = method.getParameterTypes()[0];
        // These two parameter types get an ImportContextArgsDto instead of a reflectively built
        // instance.
        if (type == AfterInitContextArgs.class || type == AfterImportCompleteArgs.class) {
            return dto(context());
        }
        // The first public constructor is used; each ImportContext parameter gets a fresh context,
        // every other one null.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] values = new Object[constructor.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = constructor.getParameterTypes()[i] == ImportContext.class ? context() : null;
        }
        return (AbstractEventArgs) constructor.newInstance(values);
    }
}
