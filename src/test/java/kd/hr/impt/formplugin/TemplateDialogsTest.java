/*
 * Opens the import template list, the template page and the generation-type dialog in the current
 * session and checks the parameters they hand on. "New" must carry the chosen business object as
 * bindEntityId from a list parameter, from the tree list's cached selection, or from the template
 * page's bizobject field. The dialog must return the chosen panel together with the isImport flag
 * it was given.
 */
package kd.hr.impt.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;

import org.junit.Test;

/** The template list's "new" and the generation-type dialog through their pages. */
public class TemplateDialogsTest {

    private static FormView open(FormShowParameter param) {
        return SessionManager.getCurrent().open(param);
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return param;
    }

    @Test
    public void newTemplateCarriesTheChosenBusinessObject() {
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("hies_importtpllist");
        listParam.setBillFormId("hies_importtpl");
        listParam.setCustomParam("bindEntityId", "lc_importtest1");
        FormView list = open(listParam);
        list.invokeOperation("new");
        // The list's own bindEntityId is passed on to the form that "new" opens.
        assertEquals("lc_importtest1", list.getChildren().get(0).getFormShowParameter().getCustomParam("bindEntityId"));

        listParam = new ListShowParameter();
        listParam.setFormId("hies_importtpllist");
        listParam.setBillFormId("hies_importtpl");
        FormView treeList = open(listParam);
        treeList.invokeOperation("new");
        // Without a parameter or a tree selection, no business object is passed on.
        assertNull(treeList.getChildren().get(0).getFormShowParameter().getCustomParam("bindEntityId"));
        // The tree list's selection is read from this page cache key. The second "new" opens child
        // 1.
        treeList.getPageCache().put("_IMPORTTEMPLATETREELIST_BIZOBJID_", "lc_importtest2");
        treeList.invokeOperation("new");
        assertEquals("lc_importtest2", treeList.getChildren().get(1).getFormShowParameter().getCustomParam("bindEntityId"));

        DynamicObject bizObject = EntityMetadataCache.getDataEntityType("bos_entityobject").createInstance();
        bizObject.set("id", ID.genLongId());
        bizObject.set("number", "lc_importtest3");
        MemoryStore.save(bizObject);
        FormView page = open(form("hies_importtpl"));
        // The template page's bizobject field holds a stored business object's id. "new" passes on
        // that object's number and clears the field.
        page.getModel().setValue("bizobject", bizObject.getPkValue());
        page.invokeOperation("new");
        assertEquals("lc_importtest3", page.getFormShowParameter().getCustomParam("bindEntityId"));
        assertNull(page.getModel().getValue("bizobject"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void genTypeReturnsTheChosenPanelAndCloses() {
        FormView parent = open(form("hies_importtpl"));
        Object[] returned = new Object[1];
        // Captures the data the dialog returns when it closes.
        AbstractFormPlugin parentPlugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned[0] = e.getReturnData();
            }
        };
        FormShowParameter param = form("hies_tplgentype");
        param.setCustomParam("isImport", "true");
        param.setCloseCallBack(new CloseCallBack(parentPlugin, "gentype"));
        FormView dialog = parent.showForm(param, null);
        // The dialog opens with the system panel chosen.
        assertEquals("flexpanel_sys", dialog.getModel().getValue("temptype"));

        dialog.click("flexpanel_loc");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        Map<String, String> data = (Map<String, String>) returned[0];
        // Choosing another panel and confirming closes the dialog. It returns that panel and
        // echoes the isImport value it received.
        assertEquals("flexpanel_loc", data.get("temptype"));
        assertEquals("true", data.get("isImport"));
    }
}
