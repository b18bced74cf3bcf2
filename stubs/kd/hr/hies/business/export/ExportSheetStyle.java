/*
 * Stand-in for the host platform: the cell styles of a template workbook being written. It keeps one style per look
 * (header rows, field names, must-input names, text content) and applies the field styles and header groups a
 * template was given on its field-style page:
 *   fieldStyle: {entity: {field key: {"header": style, "content": style}}}, a style holding any of backgroundColor
 *               and color ("#RRGGBB", or "#RRGGBBAA" as the colour palette writes it: alpha in the last two digits),
 *               fontFamily, fontSize, fontStyle ("italic"), fontWeight ("bolder", "bold" or "700" is bold, "normal"
 *               is not), textAlign;
 *   fieldMerge: {entity: {"field1,field2": "group name"}} (the inner map may also come as its JSON text).
 */
package kd.hr.hies.business.export;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExportSheetStyle {

    private final SXSSFWorkbook workbook;
    private final JSONObject fieldStyle;
    private final JSONObject fieldMerge;
    private final Map<String, CellStyle> styles = new HashMap<>();

    public ExportSheetStyle(SXSSFWorkbook workbook, JSONObject fieldStyle, JSONObject fieldMerge) {
        this.workbook = workbook;
        this.fieldStyle = fieldStyle == null ? new JSONObject() : fieldStyle;
        this.fieldMerge = fieldMerge == null ? new JSONObject() : fieldMerge;
    }

    /** Whether the entity's field names are grouped under merged header cells (one more header row). */
    public boolean isExistMergeCol(String entityName) {
        return !getMergeGroups(entityName).isEmpty();
    }

    /** "field1,field2" -> group name, in the order the groups were made. */
    public Map<String, String> getMergeGroups(String entityName) {
        Map<String, String> groups = new LinkedHashMap<>();
        Object merge = entityName == null ? null : fieldMerge.get(entityName);
        if (merge instanceof String && StringUtils.isNotBlank((String) merge)) {
            merge = JSON.parseObject((String) merge);
        }
        if (merge instanceof Map) {
            for (Map.Entry<?, ?> group : ((Map<?, ?>) merge).entrySet()) {
                if (StringUtils.isNotBlank(String.valueOf(group.getKey()))) {
                    groups.put(String.valueOf(group.getKey()), String.valueOf(group.getValue()));
                }
            }
        }
        return groups;
    }

    /** The template-number and entity rows: small grey text. */
    public CellStyle getInfoStyle() {
        CellStyle style = styles.get("info");
        if (style == null) {
            style = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
            font.setFontHeightInPoints((short) 9);
            style.setFont(font);
            styles.put("info", style);
        }
        return style;
    }

    /** Block titles and header groups: bold, centred, on a light fill. */
    public CellStyle getTitleStyle() {
        CellStyle style = styles.get("title");
        if (style == null) {
            style = headerBase(IndexedColors.GREY_25_PERCENT.getIndex());
            Font font = workbook.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.CENTER);
            styles.put("title", style);
        }
        return style;
    }

    /** A field-key or field-name cell: bold on a light fill, red when the field must be filled in. */
    public CellStyle getHeaderStyle(String entityName, String fieldKey, String fieldName, boolean mustInput) {
        JSONObject custom = findFieldStyle(entityName, fieldKey, fieldName, "header");
        String cacheKey = "header|" + mustInput + "|" + (custom == null ? "" : custom.toJSONString());
        CellStyle style = styles.get(cacheKey);
        if (style == null) {
            style = headerBase(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
            XSSFFont font = (XSSFFont) workbook.createFont();
            font.setBold(true);
            if (mustInput) {
                font.setColor(IndexedColors.RED.getIndex());
            }
            style.setFont(font);
            applyCustom(style, font, custom);
            styles.put(cacheKey, style);
        }
        return style;
    }

    /**
     * The style of a field's data cells: text format, so that a value is read back exactly as typed (codes keep their
     * leading zeros, dates and numbers their written form).
     */
    public CellStyle getContentStyle(String entityName, String fieldKey, String fieldName) {
        JSONObject custom = findFieldStyle(entityName, fieldKey, fieldName, "content");
        String cacheKey = "content|" + (custom == null ? "" : custom.toJSONString());
        CellStyle style = styles.get(cacheKey);
        if (style == null) {
            style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat("@"));
            if (custom != null) {
                XSSFFont font = (XSSFFont) workbook.createFont();
                style.setFont(font);
                applyCustom(style, font, custom);
            }
            styles.put(cacheKey, style);
        }
        return style;
    }

    private CellStyle headerBase(short fillColor) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(fillColor);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        return style;
    }

    private JSONObject findFieldStyle(String entityName, String fieldKey, String fieldName, String part) {
        Object entityStyles = entityName == null ? null : fieldStyle.get(entityName);
        if (entityStyles instanceof String && StringUtils.isNotBlank((String) entityStyles)) {
            entityStyles = JSON.parseObject((String) entityStyles);
        }
        if (!(entityStyles instanceof JSONObject)) {
            return null;
        }
        JSONObject fieldStyles = ((JSONObject) entityStyles).getJSONObject(fieldKey);
        if (fieldStyles == null && fieldName != null) {
            fieldStyles = ((JSONObject) entityStyles).getJSONObject(fieldName);
        }
        return fieldStyles == null ? null : fieldStyles.getJSONObject(part);
    }

    private void applyCustom(CellStyle style, XSSFFont font, JSONObject custom) {
        if (custom == null) {
            return;
        }
        XSSFColor background = toColor(custom.getString("backgroundColor"));
        if (background != null) {
            ((XSSFCellStyle) style).setFillForegroundColor(background);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        XSSFColor color = toColor(custom.getString("color"));
        if (color != null) {
            font.setColor(color);
        }
        if (StringUtils.isNotBlank(custom.getString("fontFamily"))) {
            font.setFontName(custom.getString("fontFamily"));
        }
        String size = StringUtils.getDigits(custom.getString("fontSize"));
        if (StringUtils.isNotEmpty(size)) {
            font.setFontHeightInPoints(Short.parseShort(size));
        }
        if ("italic".equalsIgnoreCase(custom.getString("fontStyle"))) {
            font.setItalic(true);
        }
        String weight = custom.getString("fontWeight");
        if (weight != null) {
            font.setBold("bolder".equalsIgnoreCase(weight) || "bold".equalsIgnoreCase(weight) || "700".equals(weight));
        }
        String align = custom.getString("textAlign");
        if ("left".equalsIgnoreCase(align)) {
            style.setAlignment(HorizontalAlignment.LEFT);
        } else if ("center".equalsIgnoreCase(align)) {
            style.setAlignment(HorizontalAlignment.CENTER);
        } else if ("right".equalsIgnoreCase(align)) {
            style.setAlignment(HorizontalAlignment.RIGHT);
        }
    }

    /** "#RRGGBB" or "#RRGGBBAA" as a POI colour (ARGB when an alpha is given); null for anything else. */
    private static XSSFColor toColor(String hex) {
        if (hex == null || !hex.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            return null;
        }
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        if (digits.length() == 8) {
            digits = digits.substring(6) + digits.substring(0, 6);
        }
        byte[] color = new byte[digits.length() / 2];
        for (int i = 0; i < color.length; i++) {
            color[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return new XSSFColor(color, null);
    }
}
