/*
 * Stand-in for the host platform: style helpers of the template download and of the format check: the default
 * date/time masks per field type, the controls of an entity's fields, and the cell styles of a template workbook.
 * A template keeps its field styles and header groups in its text properties "fieldstyle" and "fieldmerge" (the JSON
 * the field-style page returns, see ExportSheetStyle); a template without them gets the plain styles.
 */
package kd.hr.hies.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelStyleUtil {

    private static final Map<String, String> DEFAULT_MASKS = new LinkedHashMap<>();

    static {
        DEFAULT_MASKS.put("date", "yyyy-MM-dd");
        DEFAULT_MASKS.put("datetime", "yyyy-MM-dd HH:mm:ss");
        DEFAULT_MASKS.put("time", "HH:mm:ss");
    }

    private ExcelStyleUtil() {
    }

    /** The mask of a "date", "datetime" or "time" field; null for other types. */
    public static String getDefaultMask(String fieldType) {
        return fieldType == null ? null : DEFAULT_MASKS.get(fieldType.toLowerCase());
    }

    /**
     * The mask a date/time field is shown and read with. The stand-in's controls carry no mask of their own, so
     * it is the default mask of the field's type; null for a field that is no date or time.
     */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        if (prop instanceof TimeProp) {
            return getDefaultMask("time");
        }
        if (prop instanceof DateProp) {
            return getDefaultMask("date");
        }
        if (prop instanceof DateTimeProp) {
            return getDefaultMask("datetime");
        }
        return null;
    }

    /** field key -> the control showing it, one field control per field of the entity. */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityNumber) {
        Map<String, ControlAp<?>> controls = new LinkedHashMap<>();
        for (String fieldKey : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().keySet()) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(fieldKey);
            controls.put(fieldKey, fieldAp);
        }
        return controls;
    }

    /** The styles of a template workbook, with the field styles and header groups saved on the template. */
    public static ExportSheetStyle getExportSheetStyle(DynamicObject templateData, SXSSFWorkbook wb) {
        return getPreViewExportSheetStyle(templateData, wb, getText(templateData, "fieldstyle"),
                getText(templateData, "fieldmerge"));
    }

    /** The styles of a preview, with the field styles and header groups the page passes (not yet saved). */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject templateData, SXSSFWorkbook wb,
            String fieldStyle, String fieldMerge) {
        JSONObject styles = StringUtils.isBlank(fieldStyle) ? null : JSON.parseObject(fieldStyle);
        // An import template is read back by fixed header rows, so its field names are never grouped.
        boolean isImport = templateData != null && "IMPT".equalsIgnoreCase(getText(templateData, "tmpltype"));
        JSONObject merges = isImport || StringUtils.isBlank(fieldMerge) ? null : JSON.parseObject(fieldMerge);
        return new ExportSheetStyle(wb, styles, merges);
    }

    private static String getText(DynamicObject templateData, String property) {
        if (templateData == null || templateData.getDynamicObjectType().getProperty(property) == null) {
            return null;
        }
        return templateData.getString(property);
    }
}
