/*
 * Opens the host's template pages in the current session and plays user steps on them. These are
 * "new" on the template list reached three ways, the generation-type dialog, and the field-style
 * dialog with its report grid, palette and group-name child dialogs. openChild opens each dialog
 * from a fresh template page whose TemplatePagePlugin receives the data the dialog returns on
 * close, under the given action id. Results are read back from custom params, model values, page
 * caches and the actions a page sent, and print writes each one as plain text or fastjson JSON.
 * Records the pages need are saved to the memory store first.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.report.ReportList;

/** The host's part of the template list's "new", the generation-type dialog, the field-style dialog. */
public class TemplatePages {

    /** "New" from the template list (chosen business object in its param or its tree) and from a template page. */
    public static void newTemplate() {
        // The business object record is stored first so that the template page below can take its
        // primary key as bizobject.
        DynamicObject bizObject = storeBizObject("lc_importtest1");
        // This list carries lc_importtest1 as bindEntityId in its show parameter. The page that
        // new opens is the list's newest child, whose params are printed.
        FormView list = openList("lc_importtest1");
        list.invokeOperation("new");
        print("list (bindEntityId param) -> new page", lastChild(list).getFormShowParameter().getCustomParams());
        // null leaves bindEntityId unset, so this list differs from the first only by the cache
        // entry set next.
        FormView treeList = openList(null);
        // the host's tree list remembers the business object node the user picked
        treeList.getPageCache().put("_IMPORTTEMPLATETREELIST_BIZOBJID_", "lc_importtest1");
        treeList.invokeOperation("new");
        print("list (tree node picked) -> new page", lastChild(treeList).getFormShowParameter().getCustomParams());
        FormShowParameter pageParam = new FormShowParameter();
        pageParam.setFormId("hies_importtpl");
        FormView page = SessionManager.getCurrent().open(pageParam);
        print("template page opened", page.getFormShowParameter().getCustomParams());
        // bizobject takes the stored record's primary key. The prints after new show the params
        // and the bizobject value that remains.
        page.getModel().setValue("bizobject", bizObject.getPkValue());
        page.invokeOperation("new");
        print("template page with bizobject -> new", page.getFormShowParameter().getCustomParams());
        print("template page's bizobject after new", page.getModel().getValue("bizobject"));
    }

    /** The generation-type dialog; the user picks the local panel and clicks OK. */
    public static void genType() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hies_tplgentype");
        // The flag is passed as the text true, not as a boolean.
        param.setCustomParam("isImport", "true");
        // When the dialog closes, its return data reaches the plug-in under the action id
        // tplgentype.
        FormView dialog = openChild(param, "tplgentype");
        print("opened: temptype", dialog.getModel().getValue("temptype"));
        // Prints the name and value of each action the dialog sent while opening.
        for (Map<String, Object> action : dialog.getActions()) {
            print(String.valueOf(action.get("action")), action.get("value"));
        }
        // temptype is printed before and after the local panel's click to show what the click
        // sets.
        dialog.click("flexpanel_loc");
        print("flexpanel_loc clicked: temptype", dialog.getModel().getValue("temptype"));
        dialog.click("btnok");
        print("dialog closed", dialog.isClosed());
    }

    /** The field-style dialog (a saved style, a global style): bold header, content colour, merge, move, OK. */
    public static void fieldStyle() {
        // A system parameter with a global field style that centres header text. The value is JSON
        // text whose globalfieldstyle key holds the style map.
        DynamicObject sysParam = EntityMetadataCache.getDataEntityType("hies_diaesysparam").createInstance();
        sysParam.set("id", ID.genLongId());
        sysParam.set("globalfieldstyle", "{\"globalfieldstyle\":{\"header\":{\"textAlign\":\"center\"}}}");
        MemoryStore.save(sysParam);
        // The keys of the first three fields and of the last one are the targets below, which
        // needs at least three fields on lc_importtest1.
        List<String[]> test1 = test1Fields();
        String first = test1.get(0)[0];
        String second = test1.get(1)[0];
        String third = test1.get(2)[0];
        String last = test1.get(test1.size() - 1)[0];
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hies_fieldstyle");
        // entityFieldMap has one entry per tab. Each key is the tab's own JSON text {tabPageKey,
        // tabPageName}, and each value is its fields() object. lc_importtest2 gets three header
        // fields, all with pid 0.
        param.setCustomParam("entityFieldMap", "{" + tab("lc_importtest1", "Import test 1") + ":" + fields(test1) + ","
                + tab("lc_importtest2", "Import test 2") + ":" + fields(Arrays.asList(new String[] {"number", "Number", "0"},
                new String[] {"name", "Name", "0"}, new String[] {"bd", "Base data", "0"})) + "}");
        param.setCustomParam("tmpltype", "EXPT");
        // fieldstyle and fieldmerge map an entity number to JSON text escaped inside the outer
        // JSON. Here that gives an italic header for lc_importtest1's second field, and a group
        // Basic over number and name of lc_importtest2.
        param.setCustomParam("fieldstyle", "{\"lc_importtest1\":\"{\\\"" + second
                + "\\\":{\\\"header\\\":{\\\"fontStyle\\\":\\\"italic\\\"}}}\"}");
        param.setCustomParam("fieldmerge", "{\"lc_importtest2\":\"{\\\"number,name\\\":\\\"Basic\\\"}\"}");
        print("opened with", param.getCustomParams());
        FormView dialog = openChild(param, "fieldstyle");
        // Each child of the dialog is a tab whose entityNumber param names its entity. The columns
        // of its grid print before any change is made.
        for (FormView tab : dialog.getChildren()) {
            print("tab " + tab.getFormShowParameter().getCustomParam("entityNumber"), columns(reportList(tab)));
        }
        FormView tab = dialog.getChildren().get(0);
        ReportList grid = reportList(tab);
        print("rows", grid.getRows());
        // A cell click selects the target. Bold then applies to the first field at column 1, and
        // the colour to the third field at column 2.
        grid.cellClick(first, 1);
        tab.click("bold");
        grid.cellClick(third, 2);
        tab.click("colorchoose");
        // The colour button opens a palette as the tab's newest child. A swatch, transparency 50
        // and OK send the colour back to the tab.
        FormView palette = lastChild(tab);
        palette.click("buttonap4");
        palette.getModel().setValue("transparency", 50);
        palette.click("btnok");
        // The styles gathered so far sit in the tab's page cache under the entity number; lastCss
        // shows the CSS the tab sent for them.
        print("styles", tab.getPageCache().get("lc_importtest1"));
        print("css", lastCss(tab));
        CustomControl control = tab.getControl("fieldstyle");
        // mergeClick carries the field keys joined by commas. It opens the group-name dialog as
        // the tab's newest child, where OK applies the name Basic info.
        control.raiseEvent("mergeClick", first + "," + second);
        FormView groupName = lastChild(tab);
        groupName.getModel().setValue("groupname", "Basic info");
        groupName.click("btnok");
        print("merged", columns(grid));
        // fieldMove takes three comma-separated keys. First come the last field, the one before it
        // and an empty third; then an empty first, the third field and the first field. After each
        // move the order is read from the cache key lc_importtest1#order.
        control.raiseEvent("fieldMove", last + "," + test1.get(test1.size() - 2)[0] + ",");
        print("moved to the end", tab.getPageCache().get("lc_importtest1#order"));
        control.raiseEvent("fieldMove", "," + third + "," + first);
        print("moved to the front", tab.getPageCache().get("lc_importtest1#order"));
        // The dialog's return data reaches the plug-in under the action id fieldstyle and is
        // printed there.
        dialog.click("btnok");
        print("dialog closed", dialog.isClosed());
    }

    /** lc_importtest1's fields {key, name, pid}: header fields pid 0, the fields of its n-th entry pid n. */
    private static List<String[]> test1Fields() {
        List<String[]> fields = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType("lc_importtest1");
        int entry = 0;
        // Properties are walked in declared order. An entry numbers its fields by its position
        // among entries, starting at 1, and drops each row's id and seq; header fields other than
        // the primary key get pid 0. So header number and name plus one entry with field f give
        // pids 0, 0 and 1.
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                entry++;
                for (IDataEntityProperty item : ((EntryProp) prop).getItemType().getProperties()) {
                    if (!"id".equals(item.getName()) && !"seq".equals(item.getName())) {
                        fields.add(new String[] {item.getName(), name(item), String.valueOf(entry)});
                    }
                }
            } else if (prop != type.getPrimaryKey()) {
                fields.add(new String[] {prop.getName(), name(prop), "0"});
            }
        }
        return fields;
    }

    private static String name(IDataEntityProperty prop) {
        // Falls back to the property's key when it has no display name.
        return prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
    }

    private static String tab(String key, String name) {
        // true keeps insertion order, so the text always lists tabPageKey before tabPageName.
        JSONObject tab = new JSONObject(true);
        tab.put("tabPageKey", key);
        tab.put("tabPageName", name);
        return tab.toJSONString();
    }

    /** field key -> {seq, fieldname, pid}. */
    private static JSONObject fields(List<String[]> specs) {
        JSONObject fields = new JSONObject(true);
        // seq is the 1-based list position and pid the parsed number. So {number, Number, 0} in
        // first place gives number: {seq 1, fieldname Number, pid 0}. A repeated key keeps its
        // last spec.
        for (int i = 0; i < specs.size(); i++) {
            JSONObject field = new JSONObject(true);
            field.put("seq", i + 1);
            field.put("fieldname", specs.get(i)[1]);
            field.put("pid", Integer.parseInt(specs.get(i)[2]));
            fields.put(specs.get(i)[0], field);
        }
        return fields;
    }

    private static DynamicObject storeBizObject(String number) {
        DynamicObject obj = EntityMetadataCache.getDataEntityType("bos_entityobject").createInstance();
        obj.set("id", ID.genLongId());
        obj.set("number", number);
        obj.set("name", "Import test 1");
        MemoryStore.save(obj);
        return obj;
    }

    private static FormView openList(String bindEntityId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("hies_importtpllist");
        param.setBillFormId("hies_importtpl");
        // bindEntityId is set only when given; null opens the list without it, as for the tree
        // case.
        if (bindEntityId != null) {
            param.setCustomParam("bindEntityId", bindEntityId);
        }
        return SessionManager.getCurrent().open(param);
    }

    /** Opens a dialog from a template page; the template page's plug-in hears what the dialog returns. */
    private static FormView openChild(FormShowParameter param, String actionId) {
        // Each call opens a new template page, so dialogs never share a parent. The plug-in is
        // bound to that page, and the close callback points at it with actionId before the dialog
        // is shown.
        FormShowParameter pageParam = new FormShowParameter();
        pageParam.setFormId("hies_importtpl");
        FormView page = SessionManager.getCurrent().open(pageParam);
        TemplatePagePlugin plugin = new TemplatePagePlugin();
        plugin.setView(page);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return page.showForm(param, null);
    }

    /** What the template page's own plug-in does here: it takes the data a dialog returns. */
    public static class TemplatePagePlugin extends AbstractFormPlugin {
        /**
         * Holds the data of the last dialog that closed; each close overwrites it.
         */
        public Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
            print("returned to the template page (" + e.getActionId() + ")", returned);
        }
    }

    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private static ReportList reportList(FormView tab) {
        return tab.getControl("reportlistap");
    }

    /** The report's columns: field keys, a group as "caption[keys]". */
    public static List<String> columns(ReportList grid) {
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn column : grid.getColumns()) {
            // A group prints its caption followed by its children's field keys in List form, e.g.
            // Basic info[k1, k2]. A plain column prints its key.
            if (column instanceof ReportColumnGroup) {
                List<String> keys = new ArrayList<>();
                for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
                    keys.add(((ReportColumn) child).getFieldKey());
                }
                shown.add(column.getCaption().getLocaleValue() + keys);
            } else {
                shown.add(((ReportColumn) column).getFieldKey());
            }
        }
        return shown;
    }

    /** The CSS the report page last sent for its styled cells. */
    @SuppressWarnings("unchecked")
    public static String lastCss(FormView tab) {
        String css = null;
        // Every action is scanned, and the last updateControlMetadata for fieldstyleflex wins. The
        // result is therefore the latest CSS sent, or null when none was sent.
        for (Map<String, Object> action : tab.getActions()) {
            Object value = action.get("value");
            if ("updateControlMetadata".equals(action.get("action"))
                    && "fieldstyleflex".equals(((Map<String, Object>) value).get("key"))) {
                Map<String, Object> meta = (Map<String, Object>) ((Map<String, Object>) value).get("metadata");
                // cstyles is Base64 text, decoded to a string as UTF-8.
                css = new String(Base64.getDecoder().decode((String) meta.get("cstyles")), StandardCharsets.UTF_8);
            }
        }
        return css;
    }

    private static void print(String what, Object value) {
        // Strings print as they are; anything else, including null, prints as fastjson JSON text.
        System.out.println(what + ": " + (value instanceof String ? value : JSON.toJSONString(value)));
    }
}
