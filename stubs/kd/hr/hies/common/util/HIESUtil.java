/*
 * Stand-in for the host platform: helpers of the app layer. Column letters and numbers, "text##number" cells,
 * sheet names, yes/no texts and base-data field keys are computed from their arguments; global import plug-ins
 * come from the system property hies.global.plugins (class names separated by commas, none by default); entity
 * pages are opened through the page runtime (SessionManager).
 */
package kd.hr.hies.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.SessionManager;
import kd.hr.hies.common.constant.HIESConstant;

public class HIESUtil {

    /** Where a cell joins a display text and a number, e.g. "Import test 1##lc_importtest1". */
    private static final String SPLIT = "##";

    /** Longest sheet name a workbook accepts. */
    private static final int MAX_SHEET_NAME = 31;

    /** Suffix of the hidden sheets that hold the drop-down lists of an import template. */
    private static final String DROPDOWN_SHEET_SUFFIX = "DDM";

    /** Excel column letters of a 1-based column number: 1 -> A, 26 -> Z, 27 -> AA. */
    public static String tranDecimalToBase26(int number) {
        StringBuilder letters = new StringBuilder();
        int n = number;
        while (n > 0) {
            int rest = (n - 1) % 26;
            letters.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return letters.toString();
    }

    /** The 1-based column number of Excel column letters: A -> 1, Z -> 26, AA -> 27 (0 for none). */
    public static int excelNum2Digit(String letters) {
        int number = 0;
        if (letters == null) {
            return number;
        }
        for (char c : letters.trim().toUpperCase().toCharArray()) {
            number = number * 26 + (c - 'A' + 1);
        }
        return number;
    }

    /** The part after the last "##" of a cell ("display name##number" -> number); the text itself without "##". */
    public static String getSplitValue(String value) {
        if (value == null) {
            return null;
        }
        int index = value.lastIndexOf(SPLIT);
        return index < 0 ? value.trim() : value.substring(index + SPLIT.length()).trim();
    }

    /** getSplitValue of the first non-blank cell of a row (by column), null when all are blank. */
    public static String getSplitValue(Map<Integer, String> row) {
        if (row == null) {
            return null;
        }
        for (String value : new TreeMap<>(row).values()) {
            if (StringUtils.isNotBlank(value)) {
                return getSplitValue(value);
            }
        }
        return null;
    }

    /**
     * A name a workbook accepts for a sheet: without the characters [ ] : * ? / \ and at most 31 characters; for an
     * import template a drop-down sheet keeps its "DDM" suffix when cut.
     */
    public static String getLegalSheetName(String name, String tmpltype) {
        String legal = name == null ? "" : name.replaceAll("[\\[\\]:*?/\\\\]", "").trim();
        if (legal.length() <= MAX_SHEET_NAME) {
            return legal;
        }
        if ("IMPT".equalsIgnoreCase(tmpltype) && legal.endsWith(DROPDOWN_SHEET_SUFFIX)) {
            return legal.substring(0, MAX_SHEET_NAME - DROPDOWN_SHEET_SUFFIX.length()) + DROPDOWN_SHEET_SUFFIX;
        }
        return legal.substring(0, MAX_SHEET_NAME);
    }

    /** The throwable's stack trace as text. */
    public static String formatException(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The globally registered import plug-ins as a JSON array of {"ClassName": ..., "Enabled": true}, taken from
     * the system property hies.global.plugins.
     */
    public static String getGlobalPlugins() {
        JSONArray plugins = new JSONArray();
        String classNames = System.getProperty("hies.global.plugins", "");
        for (String className : classNames.split(",")) {
            if (StringUtils.isNotBlank(className)) {
                JSONObject plugin = new JSONObject();
                plugin.put("ClassName", className.trim());
                plugin.put("Enabled", true);
                plugins.add(plugin);
            }
        }
        return plugins.toJSONString();
    }

    /**
     * Whether a multi-sheet (MEMS) template stores its related entities together with the main entity: it is
     * MEMS and at least one related entity names the fields it is related by.
     */
    public static boolean needRelationInStoreForMEMS(DynamicObject tpl) {
        if (tpl == null || !"MEMS".equals(tpl.getString("entitytype"))) {
            return false;
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations == null) {
            return false;
        }
        for (DynamicObject relation : relations) {
            if (StringUtils.isNotEmpty(relation.getString("relationleftprop"))
                && StringUtils.isNotEmpty(relation.getString("relationrightprop"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the text means yes: true, 1, yes, y or 是 (any case). */
    public static boolean getBoolMap(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text)
            || "y".equalsIgnoreCase(text) || "是".equals(text);
    }

    /** Whether the text means no: false, 0, no, n or 否 (any case). */
    public static boolean getBooleanOfFalse(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return "false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text)
            || "n".equalsIgnoreCase(text) || "否".equals(text);
    }

    /** Collects the keys of the base-data fields (into allKeys) and multi base-data fields (into allMulKeys), entries included. */
    public static void getAllBDFieldKeys(DataEntityPropertyCollection properties, Set<String> allKeys,
                                         Set<String> allMulKeys) {
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof MulBasedataProp) {
                allMulKeys.add(prop.getName());
            } else if (prop instanceof IBasedataField) {
                allKeys.add(prop.getName());
            } else if (prop instanceof EntryProp) {
                getAllBDFieldKeys(((EntryProp) prop).getItemType().getProperties(), allKeys, allMulKeys);
            }
        }
    }

    /**
     * A page over a new object of the entity, built from the entity's form metadata by the page runtime (its
     * plug-ins run as on opening); callers use its controls and model.
     */
    public static IFormView createEntityFormView(String entityNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityNumber);
        return SessionManager.getCurrent().open(parameter);
    }

    /** Shows a message box with a title and a message; the listener hears the answer. */
    public static void showMessage(IFormView view, String title, String message, ConfirmCallBackListener listener) {
        view.showConfirm(title + HIESConstant.LINE_SEPARATOR + message, MessageBoxOptions.OKCancel, listener);
    }
}
