/*
 * Stand-in for the host platform: writes the header rows of a template sheet with POI, in the layout the import reads
 * back (TemplateUtils, TemplateValidator, ExcelReadListener), rows 0-based:
 *   the sheet of the main entity:   0 "template name##template number" (column 0), 1 entity row, 2 block titles,
 *                                   3 (free), 4 field keys, 5 field names, data from 6;
 *   a further sheet (MEMS):         the same one row up: 0 entity row, 1 titles, 2 (free), 3 keys, 4 names, data from 5.
 * The entity row holds "display name##number" in the first column of each block: the entity (or each entity of a MESS
 * sheet) followed by its entries, each entry's columns after the columns of its parent, because the reader gives a
 * block every column up to the next block. A field description goes into a comment on the field's name cell; combo,
 * yes/no and base-data fields get a list validation from the first data row down, its values kept in one row of the
 * hidden dropdown sheet. With merged header groups (export templates) the names take two rows: the group names, then
 * the field names under them.
 */
package kd.hr.hies.business.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class GenImportTplHeaderWriter {

    private static final int LAST_ROW = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
    private static final int MAX_COLUMNS = SpreadsheetVersion.EXCEL2007.getMaxColumns();

    private GenImportTplHeaderWriter() {
    }

    /**
     * Writes the header of one entity block (with its entries) from column headerTotalOffset on, records where each
     * column went in dataWriterFormat, and returns the column after the block's last column.
     *
     * @param dropdownSheet the hidden sheet that holds the dropdown values; null writes no list validations
     * @param templateData  the template, whose number goes into the first row of the main sheet; may be null
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles,
            ExportHeaderWriterFormat format, int headerTotalOffset, DynamicObject templateData,
            ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        // The main entity, and every entity written after it onto the same sheet, sit below the template-number row.
        boolean onMainSheet = format.isMainEntity() || headerTotalOffset > 0;
        int entityRow = onMainSheet ? 1 : 0;
        Layout layout = new Layout(wb, sheet, dropdownSheet, styles, entityRow, existMergeCol,
                format.getDropDownStartIndex(), format.getBelongEntityName());
        for (int r = 0; r <= layout.lastHeaderRow(); r++) {
            getRow(sheet, r);
        }
        if (templateData != null && format.isMainEntity() && headerTotalOffset == 0) {
            String tplName = StringUtils.defaultString(templateData.getString("name"));
            setCell(sheet, 0, 0, tplName + "##" + templateData.getString("number"), styles.getInfoStyle());
        }
        return writeBlock(layout, format, headerTotalOffset, dataWriterFormat);
    }

    /**
     * Writes one sheet per base-data field that asked for its data beside the template: header row, then one row per
     * base-data record (number##name when asked for, number, name, the extra columns).
     *
     * @param entityDisplayName put before each sheet name when several entities share the workbook; may be null
     */
    public static void toWriteHeaderForBaseDataF7(SXSSFWorkbook wb, String entityDisplayName,
            List<F7BdWriteFormat> f7BdWriteFormats, ExportSheetStyle styles) {
        if (f7BdWriteFormats == null) {
            return;
        }
        for (F7BdWriteFormat f7 : f7BdWriteFormats) {
            String name = StringUtils.isBlank(entityDisplayName) ? f7.getSheetName()
                    : entityDisplayName + "_" + f7.getSheetName();
            SXSSFSheet sheet = wb.createSheet(uniqueSheetName(wb, name));
            List<String> headers = new ArrayList<>();
            List<List<?>> columns = new ArrayList<>();
            if (StringUtils.isNotBlank(f7.getHeadNumberAndNameText())) {
                headers.add(f7.getHeadNumberAndNameText());
                columns.add(f7.getNumberAndNameValList());
            }
            headers.add(StringUtils.defaultString(f7.getHeadNumberText()));
            columns.add(f7.getNumberValList());
            headers.add(StringUtils.defaultString(f7.getHeadNameText()));
            columns.add(f7.getNameValList());
            for (Map.Entry<String, List<Object>> ext : f7.getExtColMap().entrySet()) {
                headers.add(ext.getKey());
                columns.add(ext.getValue());
            }
            // Row by row: a streamed sheet keeps only its latest rows in memory.
            int rows = 0;
            for (int col = 0; col < headers.size(); col++) {
                setCell(sheet, 0, col, headers.get(col), styles.getTitleStyle());
                sheet.setColumnWidth(col, columnWidth(headers.get(col)));
                rows = Math.max(rows, columns.get(col) == null ? 0 : columns.get(col).size());
            }
            for (int i = 0; i < rows; i++) {
                for (int col = 0; col < headers.size(); col++) {
                    List<?> values = columns.get(col);
                    Object value = values == null || i >= values.size() ? null : values.get(i);
                    setCell(sheet, i + 1, col, value == null ? "" : String.valueOf(value), null);
                }
            }
        }
    }

    private static int writeBlock(Layout layout, ExportHeaderWriterFormat format, int startCol,
            ExportDataWriterFormat dataWriterFormat) {
        List<Column> columns = new ArrayList<>();
        for (String field : format.getFields()) {
            columns.addAll(toColumns(format, field));
        }
        // With merged groups: a grouped column has its name on the lower name row under the group's name, a column in
        // no group has its name over both rows.
        String[] groups = layout.existMergeCol ? assignGroups(layout, columns) : new String[columns.size()];
        int col = startCol;
        setCell(layout.sheet, layout.entityRow, startCol, format.getDisplayName() + "##" + format.getEnityName(),
                layout.styles.getInfoStyle());
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            boolean overBothRows = layout.existMergeCol && groups[i] == null;
            writeColumn(layout, column, col, overBothRows ? layout.nameRow() - 1 : layout.nameRow());
            if (overBothRows) {
                layout.sheet.addMergedRegion(new CellRangeAddress(layout.nameRow() - 1, layout.nameRow(), col, col));
            }
            Map<String, Object> attrs = new LinkedHashMap<>(column.attrs);
            attrs.put("ColumnSeq", col);
            dataWriterFormat.getFields().put(column.key, attrs);
            col++;
        }
        writeGroups(layout, groups, startCol);
        // A block without own columns still gets one, so that its entity cell does not share a column with an entry.
        int lastOwnCol = Math.max(col, startCol + 1) - 1;
        setCell(layout.sheet, layout.entityRow + 1, startCol, format.getDisplayName(), layout.styles.getTitleStyle());
        for (int c = startCol + 1; c <= lastOwnCol; c++) {
            setCell(layout.sheet, layout.entityRow + 1, c, "", layout.styles.getTitleStyle());
        }
        if (lastOwnCol > startCol) {
            layout.sheet.addMergedRegion(new CellRangeAddress(layout.entityRow + 1, layout.entityRow + 1, startCol,
                    lastOwnCol));
        }
        col = lastOwnCol + 1;
        for (ExportHeaderWriterFormat entry : format.getNext()) {
            ExportDataWriterFormat entryWriterFormat = new ExportDataWriterFormat();
            entryWriterFormat.setEnityName(entry.getEnityName());
            entryWriterFormat.setMainEntity(entry.isMainEntity());
            entryWriterFormat.setEntryentity(true);
            dataWriterFormat.getNext().add(entryWriterFormat);
            col = writeBlock(layout, entry, col, entryWriterFormat);
        }
        return col;
    }

    /** The columns of one field: one, or one per entry of its column list (base data, multi-language, ...). */
    private static List<Column> toColumns(ExportHeaderWriterFormat format, String field) {
        Map<String, Object> attrs = format.getProperties().get(field);
        if (attrs == null) {
            attrs = Collections.emptyMap();
        }
        boolean mustInput = Boolean.TRUE.equals(attrs.get("MustInput"));
        String inputDesc = attrs.get("InputDesc") instanceof String ? (String) attrs.get("InputDesc") : null;
        List<String> keys = format.getFlexColumn().get(field);
        List<Column> columns = new ArrayList<>();
        if (keys == null || keys.isEmpty()) {
            Object displayName = attrs.get("DisplayName");
            String name = displayName == null || StringUtils.isBlank(displayName.toString()) ? field
                    : displayName.toString();
            // an entry's id or parent id column ("entryentity.id") is keyed "entryentity_id", as the import reads it
            boolean idColumn = "id".equals(attrs.get("InputType")) || "pid".equals(attrs.get("InputType"));
            columns.add(new Column(idColumn ? field.replace('.', '_') : field, field, name, inputDesc, mustInput, attrs));
            return columns;
        }
        List<String> names = format.getFlexColumnDisplay().get(field);
        List<String> descs = format.getFlexColumnDesc().get(field);
        for (int i = 0; i < keys.size(); i++) {
            String name = names != null && i < names.size() && StringUtils.isNotBlank(names.get(i)) ? names.get(i)
                    : keys.get(i);
            String desc = descs != null && i < descs.size() && StringUtils.isNotBlank(descs.get(i)) ? descs.get(i)
                    : inputDesc;
            columns.add(new Column(keys.get(i), field, name, desc, mustInput && i == 0, attrs));
        }
        return columns;
    }

    private static void writeColumn(Layout layout, Column column, int col, int nameRow) {
        SXSSFSheet sheet = layout.sheet;
        String entity = layout.entityName;
        setCell(sheet, layout.keyRow(), col, column.key,
                layout.styles.getHeaderStyle(entity, column.key, column.field, false));
        String name = column.mustInput ? "*" + column.name : column.name;
        SXSSFCell nameCell = setCell(sheet, nameRow, col, name,
                layout.styles.getHeaderStyle(entity, column.key, column.field, column.mustInput));
        if (StringUtils.isNotBlank(column.desc)) {
            ClientAnchor anchor = layout.wb.getCreationHelper().createClientAnchor();
            anchor.setCol1(col);
            anchor.setCol2(col + 3);
            anchor.setRow1(nameRow);
            anchor.setRow2(nameRow + 5);
            Comment comment = layout.drawing().createCellComment(anchor);
            comment.setString(new XSSFRichTextString(column.desc));
            nameCell.setCellComment(comment);
        }
        sheet.setDefaultColumnStyle(col, layout.styles.getContentStyle(entity, column.key, column.field));
        sheet.setColumnWidth(col, columnWidth(name));
        addValidation(layout, column, col);
    }

    @SuppressWarnings("unchecked")
    private static void addValidation(Layout layout, Column column, int col) {
        Object inputType = column.attrs.get("InputType");
        Object values = column.attrs.get("DropdownValues");
        if (layout.dropdownSheet == null || values == null) {
            return;
        }
        if ("dropdownList".equals(inputType) && !"MulComboProp".equals(column.attrs.get("PropType"))
                || "boolean".equals(inputType)) {
            addListValidation(layout, col, (List<String>) values, true);
        } else if ("basedata".equals(inputType) && values instanceof Map) {
            // Values come by the base data's field: number, name, or "number##name" under the number field.
            Map<String, List<String>> byField = (Map<String, List<String>>) values;
            int dot = column.key.indexOf('.');
            List<String> list = dot > 0 ? byField.get(column.key.substring(dot + 1)) : null;
            if (dot < 0) {
                for (List<String> candidate : byField.values()) {
                    if (candidate != null && !candidate.isEmpty()) {
                        list = candidate;
                        break;
                    }
                }
            }
            addListValidation(layout, col, list, false);
        }
    }

    private static void addListValidation(Layout layout, int col, List<String> values, boolean strict) {
        if (values == null || values.isEmpty()) {
            return;
        }
        SXSSFSheet ddm = layout.dropdownSheet;
        int rowIndex = ddm.getPhysicalNumberOfRows() == 0 ? 0 : ddm.getLastRowNum() + 1;
        SXSSFRow row = ddm.createRow(rowIndex);
        int count = Math.min(values.size(), MAX_COLUMNS);
        for (int i = 0; i < count; i++) {
            row.createCell(i).setCellValue(values.get(i) == null ? "" : values.get(i));
        }
        String formula = "'" + ddm.getSheetName().replace("'", "''") + "'!$A$" + (rowIndex + 1) + ":$"
                + CellReference.convertNumToColString(count - 1) + "$" + (rowIndex + 1);
        DataValidationHelper helper = layout.sheet.getDataValidationHelper();
        DataValidationConstraint constraint = helper.createFormulaListConstraint(formula);
        int firstRow = layout.firstDataRow;
        DataValidation validation = helper.createValidation(constraint,
                new CellRangeAddressList(firstRow, LAST_ROW, col, col));
        validation.setSuppressDropDownArrow(true);
        validation.setShowErrorBox(strict);
        layout.sheet.addValidationData(validation);
    }

    /** The group name of each column ("field1,field2" groups matched by column key or field key), null for none. */
    private static String[] assignGroups(Layout layout, List<Column> columns) {
        String[] groups = new String[columns.size()];
        for (Map.Entry<String, String> group : layout.styles.getMergeGroups(layout.entityName).entrySet()) {
            List<String> members = new ArrayList<>();
            Collections.addAll(members, group.getKey().split(","));
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                if (groups[i] == null && (members.contains(column.key) || members.contains(column.field))) {
                    groups[i] = group.getValue();
                }
            }
        }
        return groups;
    }

    /** Writes each group's name over its run of neighbouring columns on the upper name row. */
    private static void writeGroups(Layout layout, String[] groups, int startCol) {
        int groupRow = layout.nameRow() - 1;
        int i = 0;
        while (i < groups.length) {
            if (groups[i] == null) {
                i++;
                continue;
            }
            int last = i;
            while (last + 1 < groups.length && groups[i].equals(groups[last + 1])) {
                last++;
            }
            for (int c = i; c <= last; c++) {
                setCell(layout.sheet, groupRow, startCol + c, c == i ? groups[i] : "", layout.styles.getTitleStyle());
            }
            if (last > i) {
                layout.sheet.addMergedRegion(new CellRangeAddress(groupRow, groupRow, startCol + i, startCol + last));
            }
            i = last + 1;
        }
    }

    private static String uniqueSheetName(SXSSFWorkbook wb, String name) {
        String base = WorkbookUtil.createSafeSheetName(StringUtils.isBlank(name) ? "Sheet" : name);
        String candidate = base;
        for (int i = 1; wb.getSheet(candidate) != null; i++) {
            String suffix = String.valueOf(i);
            candidate = StringUtils.left(base, 31 - suffix.length()) + suffix;
        }
        return candidate;
    }

    private static int columnWidth(String text) {
        int chars = text == null ? 0 : text.length() * 2 + 2;
        return Math.min(50, Math.max(12, chars)) * 256;
    }

    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    private static SXSSFCell setCell(SXSSFSheet sheet, int rowIndex, int col, String value, CellStyle style) {
        Row row = getRow(sheet, rowIndex);
        SXSSFCell cell = (SXSSFCell) row.getCell(col);
        if (cell == null) {
            cell = (SXSSFCell) row.createCell(col);
        }
        cell.setCellValue(value);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /** One header column: its key (row of keys), its field, its name (row of names) and description. */
    private static final class Column {
        private final String key;
        private final String field;
        private final String name;
        private final String desc;
        private final boolean mustInput;
        private final Map<String, Object> attrs;

        private Column(String key, String field, String name, String desc, boolean mustInput,
                Map<String, Object> attrs) {
            this.key = key;
            this.field = field;
            this.name = name;
            this.desc = desc;
            this.mustInput = mustInput;
            this.attrs = attrs;
        }
    }

    /** Where the header rows of one sheet are, and what one writeHeader call writes with. */
    private static final class Layout {
        private final SXSSFWorkbook wb;
        private final SXSSFSheet sheet;
        private final SXSSFSheet dropdownSheet;
        private final ExportSheetStyle styles;
        private final int entityRow;
        private final boolean existMergeCol;
        private final int firstDataRow;
        private final String entityName;
        private Drawing<?> drawing;

        private Layout(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles,
                int entityRow, boolean existMergeCol, int firstDataRow, String entityName) {
            this.wb = wb;
            this.sheet = sheet;
            this.dropdownSheet = dropdownSheet;
            this.styles = styles;
            this.entityRow = entityRow;
            this.existMergeCol = existMergeCol;
            this.firstDataRow = firstDataRow;
            this.entityName = entityName;
        }

        private int keyRow() {
            return entityRow + 3;
        }

        /** The row of the field names; with merged groups the lower of the two name rows. */
        private int nameRow() {
            return entityRow + (existMergeCol ? 5 : 4);
        }

        private int lastHeaderRow() {
            return nameRow();
        }

        private Drawing<?> drawing() {
            if (drawing == null) {
                drawing = sheet.createDrawingPatriarch();
            }
            return drawing;
        }
    }
}
