/*
 * Drives the field-style dialog hies_fieldstyle, opened from an hies_importtpl page with a field
 * map of one tab, as a user would: grid clicks, toolbar clicks and events of the custom control.
 * It then checks three results: what lands in the tab's page cache, the CSS the tab emits, and the
 * data returned to the parent on OK. open builds the dialog and stores its first tab, grid and
 * custom control in fields that the tests and helpers share. A test that needs a global style
 * saves it to the store first and then calls open again, so the new dialog is built after the
 * record exists.
 */
package kd.hr.impt.formplugin.fieldstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.report.ReportList;

import example.TemplatePages;
import org.junit.Before;
import org.junit.Test;

/** The field-style dialog with one tab (lc_importtest1: three header fields, two entry fields). */
public class FieldStyleTest {

    /**
     * This holds what the dialog hands back to the parent's close callback; it stays null until
     * the dialog closes.
     */
    private JSONObject returned;

    private FormView dialog;

    private FormView tab;

    private ReportList grid;

    private CustomControl control;

    @Before
    public void open() {
        // Clearing the store removes a global style saved by an earlier test.
        MemoryStore.clear();
        open(null);
    }

    /** Opens the dialog; savedStyle is the template's saved field style, if any. */
    private void open(String savedStyle) {
        FormShowParameter pageParam = new FormShowParameter();
        pageParam.setFormId("hies_importtpl");
        // The parent page is needed because the close callback is bound to its plugin.
        FormView page = SessionManager.getCurrent().open(pageParam);
        AbstractFormPlugin pagePlugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned = (JSONObject) e.getReturnData();
            }
        };
        // seq gives the starting order number, name, status, e_text, e_date, which
        // fieldOrderAfterAMove starts from.
        String fields = "{\"number\":{\"seq\":1,\"fieldname\":\"Number\",\"pid\":0},"
                + "\"name\":{\"seq\":2,\"fieldname\":\"Name\",\"pid\":0},\"status\":{\"seq\":3,\"fieldname\":\"Status\",\"pid\":0},"
                + "\"e_text\":{\"seq\":4,\"fieldname\":\"Text\",\"pid\":1},\"e_date\":{\"seq\":5,\"fieldname\":\"Date\",\"pid\":1}}";
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hies_fieldstyle");
        // The key is itself JSON naming the tab. Its tabPageKey lc_importtest1 is the key under
        // which styles, order and merges are cached and returned.
        param.setCustomParam("entityFieldMap", "{{\"tabPageKey\":\"lc_importtest1\",\"tabPageName\":\"Test\"}:" + fields + "}");
        param.setCustomParam("tmpltype", "EXPT");
        // This is null when the template has no saved style. Otherwise it maps the tab key to a
        // JSON string of field, then header or content, then style properties.
        param.setCustomParam("fieldstyle", savedStyle);
        param.setCloseCallBack(new CloseCallBack(pagePlugin, "fieldstyle"));
        dialog = page.showForm(param, null);
        tab = dialog.getChildren().get(0);
        grid = tab.getControl("reportlistap");
        control = tab.getControl("fieldstyle");
    }

    @Test
    public void okReturnsStylesOrderAndMergesToTheParent() {
        // Row 1 of the grid is a field's header and row 2 its content. In the CSS they become
        // data-rowindex '0' and '1'.
        grid.cellClick("number", 1);
        tab.click("bold");
        merge("number,name", "Basic");
        // The event reads as predecessor,moved,successor: e_date is put between status and e_text,
        // giving number, name, status, e_date, e_text.
        control.raiseEvent("fieldMove", "status,e_date,e_text");
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        // fieldorder and fieldmerge carry each tab's value as a JSON string, so they are compared
        // with getString.
        assertEquals("bolder", returned.getJSONObject("fieldstyle").getJSONObject("lc_importtest1")
                .getJSONObject("number").getJSONObject("header").getString("fontWeight"));
        assertEquals("[\"number\",\"name\",\"status\",\"e_date\",\"e_text\"]",
                returned.getJSONObject("fieldorder").getString("lc_importtest1"));
        assertEquals("{\"number,name\":\"Basic\"}", returned.getJSONObject("fieldmerge").getString("lc_importtest1"));
    }

    @Test
    public void stylingOneFieldLeavesTheFieldsOnTheGlobalStyleAlone() {
        saveGlobalStyle("{\"textAlign\":\"center\"}");
        // The saved style is a tab-keyed map whose value is escaped JSON; here only number has an
        // italic header.
        open("{\"lc_importtest1\":\"{\\\"number\\\":{\\\"header\\\":{\\\"fontStyle\\\":\\\"italic\\\"}}}\"}");
        grid.cellClick("name", 1);
        tab.click("bold");
        dialog.click("btnok");

        JSONObject styles = returned.getJSONObject("fieldstyle").getJSONObject("lc_importtest1");
        // name takes the global header and adds bold, status has only the global style, and number
        // keeps its saved style with no global style mixed in.
        assertEquals("{\"textAlign\":\"center\",\"fontWeight\":\"bolder\"}", styles.getJSONObject("name").getString("header"));
        assertEquals("{\"textAlign\":\"center\"}", styles.getJSONObject("status").getString("header"));
        assertEquals("{\"fontStyle\":\"italic\"}", styles.getJSONObject("number").getString("header"));
    }

    @Test
    public void everyFieldOnTheGlobalStyleGetsItsBackgroundOnceImportant() {
        saveGlobalStyle("{\"backgroundColor\":\"#FADB1480\"}");
        open(null);
        String css = TemplatePages.lastCss(tab);
        for (String field : new String[] {"number", "name", "status", "e_text", "e_date"}) {
            // Each field gets a single rule for its header row, with the background marked
            // !important.
            assertTrue(css, css.contains("[data-code=" + field + "][data-rowindex='0']{backgroundColor:#FADB1480 !important}"));
        }
    }

    private void saveGlobalStyle(String header) {
        DynamicObject sysParam = EntityMetadataCache.getDataEntityType("hies_diaesysparam").createInstance();
        sysParam.set("id", 1L);
        sysParam.set("globalfieldstyle", "{\"globalfieldstyle\":{\"header\":" + header + "}}");
        MemoryStore.save(sysParam);
    }

    @Test
    public void cssTargetsTheHeaderOrContentRowOfEachStyle() {
        grid.cellClick("number", 1);
        tab.click("bold");
        grid.cellClick("status", 2);
        tab.click("italic");
        tab.click("right");
        String css = TemplatePages.lastCss(tab);
        // Each styled cell's rule opens with a near-transparent white background marked
        // !important, followed by its own properties.
        assertTrue(css, css.contains("[data-code=number][data-rowindex='0']{backgroundColor:rgba(255,255,255,0.1) "
                + "!important;fontWeight:bolder}"));
        assertTrue(css, css.contains("[data-code=status][data-rowindex='1']{backgroundColor:rgba(255,255,255,0.1) "
                + "!important;fontStyle:italic;textAlign:right}"));
        // A right alignment also adds a rule for the inner div.
        assertTrue(css, css.contains("[data-code=status][data-rowindex='1'] > div{text-align: right}"));
        // With no merge the header height is 20px; a merge raises it to 40px, as
        // mergeAndCancelMergeOfGroups checks.
        assertTrue(css, css.endsWith("}\"}") && css.contains("height: 20px"));
    }

    @Test
    public void colourCarriesItsTransparencyAsTwoHexDigits() {
        grid.cellClick("name", 2);
        // The transparency is appended to the swatch's six digits, so 50 gives 80 and 0 gives 00.
        // Leaving it unset keeps the palette's starting ff. The background choice is also cached
        // as curBDColor.
        assertEquals("#1890FF80", chooseColour("colorchoose", "buttonap4", 50).getString("color"));
        assertEquals("#1890FF00", chooseColour("colorchoose", "buttonap4", 0).getString("color"));
        assertEquals("#FFFFFFff", chooseColour("bgcolorchoose", "buttonap41", null).getString("backgroundColor"));
        assertEquals("#FFFFFFff", tab.getPageCache().get("curBDColor"));
    }

    @Test
    public void mergeAndCancelMergeOfGroups() {
        merge("number,name", "Basic");
        assertEquals("[header, Basic[number, name], status, e_text, e_date]", TemplatePages.columns(grid).toString());
        assertTrue(TemplatePages.lastCss(tab).contains("height: 40px"));
        int pages = tab.getChildren().size();
        // Merging a field that is already grouped, or a single field, opens no naming dialog (the
        // child count stays the same) and only sends a tip.
        control.raiseEvent("mergeClick", "name,status");
        control.raiseEvent("mergeClick", "status");
        assertEquals(pages, tab.getChildren().size());
        assertEquals("showTipNotification", last(tab).get("action"));

        // An empty group name makes the dialog use a default label.
        merge("e_text,e_date", "");
        assertEquals("[header, Basic[number, name], status, 表头名称[e_text, e_date]]", TemplatePages.columns(grid).toString());
        // Cancelling on one member, name, dissolves the whole group.
        control.raiseEvent("cancelMergeClick", "name");
        assertEquals("[header, number, name, status, 表头名称[e_text, e_date]]", TemplatePages.columns(grid).toString());

        tab.click("cancelallmerge");
        // cancelallmerge asks first, and only the Yes answer removes every group.
        tab.answerMessage(MessageBoxResult.Yes);
        assertEquals("[header, number, name, status, e_text, e_date]", TemplatePages.columns(grid).toString());
    }

    @Test
    public void fieldOrderAfterAMove() {
        control.raiseEvent("fieldMove", ",status,number");
        // The cached order is kept under the tab key plus "#order". A leading empty predecessor
        // moves status to the front.
        assertEquals("[\"status\",\"number\",\"name\",\"e_text\",\"e_date\"]", tab.getPageCache().get("lc_importtest1#order"));
        control.raiseEvent("fieldMove", "e_date,e_text,");
        assertEquals("[\"status\",\"number\",\"name\",\"e_date\",\"e_text\"]", tab.getPageCache().get("lc_importtest1#order"));
        // number between e_date and e_text is refused with an error notification, and the cached
        // order stays as it was.
        control.raiseEvent("fieldMove", "e_date,number,e_text");
        assertEquals("showErrorNotification", last(tab).get("action"));
        assertEquals("[\"status\",\"number\",\"name\",\"e_date\",\"e_text\"]", tab.getPageCache().get("lc_importtest1#order"));
    }

    private void merge(String fields, String groupName) {
        control.raiseEvent("mergeClick", fields);
        // mergeClick opens the naming dialog as the tab's newest child.
        FormView named = tab.getChildren().get(tab.getChildren().size() - 1);
        named.getModel().setValue("groupname", groupName);
        named.click("btnok");
    }

    /** Picks a swatch on the palette, with a transparency or (null) the one the palette starts with. */
    private JSONObject chooseColour(String button, String swatch, Integer transparency) {
        tab.click(button);
        FormView palette = tab.getChildren().get(tab.getChildren().size() - 1);
        palette.click(swatch);
        if (transparency != null) {
            palette.getModel().setValue("transparency", transparency);
        }
        palette.click("btnok");
        // This always reads name's content style, so callers must have clicked name's content cell
        // (row 2) first.
        return JSON.parseObject(tab.getPageCache().get("lc_importtest1")).getJSONObject("name").getJSONObject("content");
    }

    private static Map<String, Object> last(FormView view) {
        List<Map<String, Object>> actions = view.getActions();
        // This throws if the view has sent no actions.
        return actions.get(actions.size() - 1);
    }
}
