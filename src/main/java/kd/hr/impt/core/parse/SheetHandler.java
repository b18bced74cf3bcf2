/*
 * Streams one worksheet's XML through SAX callbacks, turns it into ParsedRow objects, and provides
 * helpers that copy those rows, styles, merges, validations and comments into an SXSSF workbook.
 * startElement records row, column, cell-style, formula and validation attributes and clears the
 * text buffer. characters appends text to lastContents. endElement converts the buffered text by
 * cell type, stores it in the shared rowHolder, hands each finished row to the subclass's
 * handleRow and starts a fresh holder. setStylesTable, setSharedStringsTable and
 * setCurrentSheetName must run before a sheet is parsed, because cell handling reads the styles
 * and shared strings and the holders are created by setCurrentSheetName.
 */
package kd.hr.impt.core.parse;

import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses supply handleRow and may override handleSheet, handleDataValidation and
 * handleSheetComments. The rest of the class is state filled by the SAX callbacks, plus writer
 * helpers that shift columns right by one unless hasErrorRow is set.
 */
public abstract class SheetHandler extends DefaultHandler {
    private static final Log LOGGER = LogFactory.getLog(SheetHandler.class);
    private static final int DATE_FORMAT_INDEX14 = 14;
    private static final int DATE_FORMAT_INDEX183 = 183;
    private static final int DATE_FORMAT_INDEX28 = 28;
    private static final int DATE_FORMAT_INDEX31 = 31;
    /**
     * Removes column letters from a cell reference so only its row number is left, e.g. "D20"
     * gives "20".
     */
    private static final Pattern UpperCacePattern = Pattern.compile("[A-Z]");
    /**
     * Removes digits from a cell reference so only its column letters are left, e.g. "D20" gives
     * "D".
     */
    private static final Pattern IntPattern = Pattern.compile("[0-9]");
    /**
     * Removes every double quote from a list-validation formula, so "\"Y,N\"" becomes Y,N.
     */
    private static Pattern QuotationPattern = Pattern.compile("\"");

    // Unicode C类控制字符（保留空格、换行、回车、制表符）
    private static final Pattern NotPrintCharPattern =
            Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /**
     * Matches formats where a year, month or day token is followed, after a space, by an hour
     * token, e.g. "yyyy-MM-dd HH:mm". endElement applies such formats itself with SimpleDateFormat
     * when DateUtil does not report them as dates.
     */
    private static final Pattern DateFormatCN =
            Pattern.compile("(YYYY|YY|yyyy|yy|MM|mm|dd|DD)\\S* (HH|hh|H|h)");

    /**
     * 错误行的最大数量
     */
    protected final int ERR_ROW_MAX_SIZE = 4000;
    /**
     * handleCorrectRow does not write column indexes at or above this bound, and handleValidations
     * caps the last column of a range at it.
     */
    protected final int MAX_COL_COUNT = 16383;
    /**
     * A single formatter renders every numeric cell from its format index and format string.
     */
    private final DataFormatter formatter = new DataFormatter();

    /**
     * 有效的sheet名称List
     */
    protected List<String> effectSheetNames = new LinkedList<>();
    /**
     * 所有的Sheet名称，包括有效的和无效的
     */
    protected List<String> allSheetNames = new LinkedList<>();

    /**
     * 当前处理的行
     */
    protected ParsedRow currentRow;

    /**
     * 是否已包含错误列，影响写入时的列偏移
     */
    protected boolean hasErrorRow = false;
    private SharedStringsTable sst;
    private StylesTable stylesTable;
    /**
     * formatIndex and formatString are reset to -1 and null at each "c" start and filled from the
     * cell's style. A cell with no style therefore falls through to the plain-number branch in
     * endElement.
     */
    private short formatIndex;
    private String formatString;
    /**
     * Holds the text gathered by characters since the last startElement. Because every start
     * clears it, at an end tag it holds only the innermost element's text.
     */
    private String lastContents;
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;

    /**
     * Zero-based column of the current cell, taken from its reference. Cell data is keyed by this
     * value and formulas by this value plus one.
     */
    private Integer index;

    /**
     * Row being filled. It is replaced by a new ParsedRow after each row end tag and again in
     * setCurrentSheetName.
     */
    private ParsedRow rowHolder;

    private ParsedCol colHolder;

    /**
     * List validations gathered across the document, handed to handleDataValidation at
     * endDocument.
     */
    private Set<CellValidation> dataValidations = new HashSet<>();

    private Map<String, CommentsTable> sheetComments;

    /**
     * Validation being built between its start tag and the end of its formula or range. It is null
     * outside one.
     */
    private CellValidation currentValidation;

    /**
     * Sum of the last row numbers from each dimension element read, so it grows across sheets
     * unless reset with setRowCount.
     */
    private int rowCount;

    /**
     * Column count taken from the most recent dimension element.
     */
    private int colCount;

    private String currentSheetName;

    /**
     * Zero-based index of the last row start seen, used to find gaps of rows that have no XML
     * element.
     */
    private int lastRowIndex = 0;

    private boolean interrupt = false;
    /**
     * Merged ranges grouped by sheet name, in the order their mergeCell elements appear.
     */
    private Map<String, List<String>> sheetNames2MergeCells = new HashMap<>();

    /**
     * Shared-formula group id from the latest f element, or null when that formula is not shared.
     */
    private String si;

    private String activeTab;

    /**
     * 共享公式：si -> 首个单元格中的公式内容
     */
    private Map<String, String> siShareMap = new HashMap<>();

    protected SheetHandler() {
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public int getColCount() {
        return colCount;
    }

    public Map<String, List<String>> getMergeCellList() {
        return sheetNames2MergeCells;
    }

    protected boolean isSkipEmptyRow() {
        return true;
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        if (sheetComments == null) {
            sheetComments = new HashMap<>();
        }
        sheetComments.put(sheetName, comments);
    }

    public Map<String, CommentsTable> getSheetComments() {
        return sheetComments;
    }


    /**
     * @return 当前 Excel 中活动Tab名字
     */
    public String getActiveTab() {
        return activeTab;
    }

    /**
     * Dispatches on the element name. Every start, whatever the element, ends by clearing
     * lastContents so characters gathers text for this element only.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // 获取activeTab，即打开Excel工具时，默认显示的sheet名字，eg：0。请注意，隐藏的Sheet页，也会算在index中 。
        if ("workbookView".equals(name)) {
            if (StringUtils.isNotBlank(attributes.getValue("activeTab"))) {
                // The activeTab attribute is an index into allSheetNames, which must already hold
                // every sheet in workbook order, hidden ones included. For example, activeTab=2
                // picks the third name.
                activeTab = getAllSheetNames().get(Integer.parseInt(attributes.getValue("activeTab")));
            }
        }

        // 行总数
        if ("dimension".equals(name)) {
            String refdata = attributes.getValue("ref");
            // The ref is a range such as "A1:D20", and the part after the colon, "D20", gives the
            // last row and column. A ref without a colon, such as "A1", is used whole.
            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
            // Removing the letters from "D20" leaves 20, which is added to rowCount.
            int sheetCountRow = Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
            LOGGER.info("rowGetSet_start_int_new_sheet,sheetName=" + this.currentSheetName);
            rowCount += sheetCountRow;
            // Removing the digits leaves "D", which HIESUtil.excelNum2Digit turns into colCount.
            colCount = HIESUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));
        }

        if (name.equals("row")) {
            // The r attribute is one-based, so r=5 gives the zero-based index 4.
            int curRowIndex = Integer.parseInt(attributes.getValue("r")) - 1;
            int gap = curRowIndex - lastRowIndex;
            // This runs only when a subclass turns off isSkipEmptyRow. Each missing row between
            // the previous row and this one is then sent to handleRow as an empty ParsedRow, from
            // the highest index down. For example, last index 2 and current index 6 give rows 5, 4
            // and 3.
            while (gap > 1 && !isSkipEmptyRow()) {
                ParsedRow parsedRow = new ParsedRow();
                parsedRow.setRowNum(lastRowIndex + gap - 1);
                handleRow(parsedRow);
                gap--;
            }
            boolean hideRow = "1".equals(attributes.getValue("hidden"));
            // The hidden flag, row number and height go into the shared holder before its cells
            // arrive. Without an ht attribute the holder keeps its default height of 20.
            getRowHolder().setHideRow(hideRow);
            getRowHolder().setRowNum(curRowIndex);
            if (attributes.getValue("ht") != null) {
                getRowHolder().setHeight(Float.parseFloat(attributes.getValue("ht")));
            }
            lastRowIndex = curRowIndex;
        } else if ("col".equalsIgnoreCase(name)) {
            String width = attributes.getValue("width");
            String colNumMinStr = attributes.getValue("min");
            String colNumMaxStr = attributes.getValue("max");
            if (NumberUtils.isParsable(width) && NumberUtils.isParsable(colNumMinStr) && NumberUtils.isParsable(colNumMaxStr)) {
                // A col element covers the one-based columns from min to max, clamped to 1 and the
                // Excel 2007 column limit. Each column gets its own entry under its one-based
                // number, so min=2 and max=4 fill keys 2, 3 and 4.
                int colNumMin = Math.max(1, Integer.parseInt(colNumMinStr));
                int colNumMax = Math.min(SpreadsheetVersion.EXCEL2007.getMaxColumns(), Integer.parseInt(colNumMaxStr));
                for (int i = colNumMin; i <= colNumMax; i++) {
                    Map<String, Object> colProperty = new HashMap<>();
                    colProperty.put("colWidth", width);
                    colProperty.put("style", attributes.getValue("style"));
                    getColHolder().getColProperty().put(i, colProperty);
                }
            }
        } else if (name.equals("c")) {
            // Get the cell reference
            String coordinate = attributes.getValue("r");
            // CellReference turns "C7" into column 2, counted from zero.
            CellReference cellReference = new CellReference(coordinate);
            this.index = (int) cellReference.getCol();

            // Set up defaults.
            this.formatIndex = -1;
            this.formatString = null;
            String cellStyleStr = attributes.getValue("s");
            if (cellStyleStr != null) {
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                // The raw style index is kept per column so writers can later clone the same style
                // through getCellStyleByStyleIndex.
                getRowHolder().addCellStyles(this.index, styleIndex);
                this.formatIndex = style.getDataFormat();
                this.formatString = style.getDataFormatString();
                if (this.formatString != null) {
                    // Quotes and backslashes are removed before the format is tested and applied,
                    // e.g. 0"kg" becomes 0kg.
                    this.formatString = this.formatString
                            .replace("\"", "")   // 删除双引号
                            .replace("\\", "");  // 删除反斜杠
                }

                if (this.formatString == null) {
                    // A style without a format string falls back to the built-in format for its
                    // index. BuiltinFormats returns null for an index it does not know.
                    this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
                }
            }

            // Determine content type
            String cellType = attributes.getValue("t");
            // The t attribute picks how endElement reads the cell text. An absent or unknown t
            // means a number.
            if ("b".equals(cellType)) {
                this.nextDataType = XSSFDataType.BOOL;
            } else if ("e".equals(cellType)) {
                this.nextDataType = XSSFDataType.ERROR;
            } else if ("inlineStr".equals(cellType)) {
                this.nextDataType = XSSFDataType.INLINESTR;
            } else if ("s".equals(cellType)) {
                this.nextDataType = XSSFDataType.SSTINDEX;
            } else if ("str".equals(cellType)) {
                this.nextDataType = XSSFDataType.FORMULA;
            } else {
                //因为其他类型比较少无法判断时，统一标识为数字类型
                this.nextDataType = XSSFDataType.NUMBER;
            }
        } else if ("dataValidation".equalsIgnoreCase(name)) {
            // Only list validations start a CellValidation. Its range comes from sqref here, and
            // its formula comes later from the formula1 text.
            if ("list".equals(attributes.getValue("type"))) {
                currentValidation = new CellValidation(currentSheetName);
                currentValidation.setRange(attributes.getValue("sqref"));
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            //类型是list的将添加到验证set中
            if ("list".equals(attributes.getValue("type"))) {
                // The x14 form gets its formula from the xm:f text and its range from the
                // element's own text, both read in endElement.
                currentValidation = new CellValidation(currentSheetName);
            }
        } else if ("mergeCell".equalsIgnoreCase(name)) {
            // Merge refs are grouped under currentSheetName, so the sheet name must be set before
            // that sheet's merge cells are read.
            List<String> orDefault = this.getMergeCellList().getOrDefault(currentSheetName, new ArrayList<>());
            orDefault.add(attributes.getValue("ref"));
            this.getMergeCellList().put(currentSheetName, orDefault);
        } else if ("f".equalsIgnoreCase(name)) {
            this.si = attributes.getValue("si");
        }
        // Clear contents cache
        lastContents = "";
    }

    /**
     * 元素结束时，按元素类型处理已收集的内容
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("formula1".equals(name)) {
            //去除下拉列表公式中的引号
            if (currentValidation != null) {
                // Quotes are removed and the text is trimmed, so "\"Y,N\"" becomes Y,N. A formula
                // that ends up empty is dropped instead of stored.
                String validationStr = QuotationPattern.matcher(lastContents).replaceAll("").trim();
                if (!validationStr.isEmpty()) {
                    currentValidation.setValidation(validationStr);
                    dataValidations.add(currentValidation);
                }
                // Clearing the validation here stops a later formula1 element from writing into it
                // again.
                currentValidation = null;
            }
        } else if ("xm:f".equalsIgnoreCase(name)) {
            // The x14 validation is added to the set only at its own end tag, after its range text
            // has been read.
            if (currentValidation != null) {
                // x14格式的公式原样保留
                currentValidation.setValidation(lastContents);
            }
        } else if ("f".equalsIgnoreCase(name)) {
            // In a shared-formula group, the first cell carries the formula text and later cells
            // carry only the si id. An empty f therefore reuses the text stored for that id. For
            // example, if B2 holds SUM(A1:A2) with si=0, B3's empty f is recorded as SUM(A1:A2)
            // unchanged.
            if (this.si != null) {
                if (StringUtils.isBlank(lastContents)) {
                    // 说明是共享公式的第二行了，第一行的公式内容是我们要的
                    lastContents = siShareMap.get(this.si);
                } else {
                    // 把第一行的公式原始先存起来
                    this.siShareMap.put(this.si, lastContents);
                }
                // Formulas are keyed by the column plus one, while cell data below is keyed by the
                // zero-based column.
                getRowHolder().addCellCalculation(this.index + 1, lastContents);
            } else {
                getRowHolder().addCellCalculation(this.index + 1, lastContents);
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            // The range text, such as "A2:A100", is the element's body, so the validation can be
            // added only here.
            if (currentValidation != null) {
                //添加范围
                currentValidation.setRange(lastContents);
                dataValidations.add(currentValidation);
                currentValidation = null;
            }
        } else if (name.equals("c")) {
            // Process the value contents as required. Do now, as characters()
            // may be called more than once
            switch (nextDataType) {

                case BOOL:
                    // Booleans arrive as "0" or "1". "0" becomes FALSE and any other first
                    // character becomes TRUE.
                    char first = lastContents.charAt(0);
                    lastContents = first == '0' ? "FALSE" : "TRUE";
                    break;
                case ERROR:
                    // Error codes are wrapped in quotes, e.g. #DIV/0! becomes "ERROR:#DIV/0!" with
                    // the quotes kept.
                    lastContents = "\"ERROR:" + lastContents + '"';
                    break;
                // For str cells the text is the cached formula result and is kept as read.
                case FORMULA:
                    break;
                case INLINESTR:
                    // Inline text passes through XSSFRichTextString and comes back as plain text.
                    XSSFRichTextString rtsi = new XSSFRichTextString(lastContents);
                    lastContents = rtsi.toString();
                    break;
                case SSTINDEX:
                    String sstIndex = lastContents;
                    try {
                        // For shared strings the text is an index into the shared strings table,
                        // so "3" is replaced by the fourth entry. If the text is not a number, the
                        // error is logged and the raw text is kept.
                        int idx = Integer.parseInt(sstIndex);
                        RichTextString richTextString = sst.getItemAt(idx);
                        String string = richTextString.getString();
                        lastContents = string == null ? "" : string;
                    } catch (NumberFormatException ex) {
                        LOGGER.error("Failed to parse SST index '" + sstIndex + "': " + ex.toString());
                    }
                    break;
                case NUMBER:
                    // Blank numeric text skips conversion and is later dropped by the empty check,
                    // so nothing is stored for that cell.
                    if (StringUtils.isNotBlank(lastContents)) {
                        double n = Double.parseDouble(lastContents);
                        boolean isADateFormat;
                        try {
                            // The date test uses the cell's own format string, and only afterwards
                            // is the string for index 14 replaced.
                            isADateFormat = DateUtil.isADateFormat(this.formatIndex, this.formatString);
                            if (DATE_FORMAT_INDEX14 == this.formatIndex) {
                                //excel预设格式formatIndex为14，但formatText却是m/d/yy默认短日期，跟直观看到的格式不一致
                                //所以取到时间数值时，使用我们预设格式的yyyy-MM-dd读取
                                this.formatString = DatePattern.YYYY_MM_DD.getValue();
                            }
                        } catch (Throwable e) {
                            // The format that caused the failure is logged, then the error is
                            // rethrown, which stops parsing.
                            LOGGER.info("this.formatIndex" + this.formatIndex + "-this.formatString:" + this.formatString);
                            LOGGER.error(e);
                            throw e;
                        }
                        //日期、日、月数字需要特殊处理
                        if (isADateFormat || DATE_FORMAT_INDEX31 == this.formatIndex
                                || DATE_FORMAT_INDEX28 == this.formatIndex) {
                            // Date formats, and indexes 28 and 31, go through DataFormatter with
                            // the current format string. For index 14 that is the replaced
                            // yyyy-MM-dd pattern, so the serial 45000 prints as 2023-03-15.
                            lastContents = this.formatter.formatRawCellContents(n, this.formatIndex, this.formatString);
                        } else if (StringUtils.isNotBlank(this.formatString) && DateFormatCN.matcher(this.formatString).find()) {
                            // The serial number is turned into a java.util.Date by
                            // DateUtil.getJavaDate and printed with the cell's own pattern.
                            lastContents = new SimpleDateFormat(this.formatString).format(DateUtil.getJavaDate(n));
                        } else {
                            if (this.formatIndex >= 0 && StringUtils.isNotBlank(this.formatString)) {
                                // 某些数字类型因格式设置为文本类型但实际未按文本数字采集非常影响使用，以下通过格式判断，将文本数字完整提取出来
                                lastContents = formatter.formatRawCellContents(n, this.formatIndex, this.formatString);
                                lastContents = HIESConstant.SpecCharPattern.matcher(lastContents).replaceAll("");
                                // 支持EXCEL百分比格式的读取，支持“1.23%”这类百分比的读取
                                if (lastContents != null && lastContents.endsWith("%")) {
                                    // Displayed text ending in %, such as 1.23%, is passed to
                                    // DecimalProp.percentToDoubleString to turn it back into a
                                    // number string.
                                    lastContents = DecimalProp.percentToDoubleString(lastContents);
                                }
                            } else {
                                // Unstyled numbers are printed without exponent or trailing zeros,
                                // so 1.0E7 becomes 10000000 and 3.0 becomes 3.
                                lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
                            }
                        }
                    }
                    break;
                default:
                    lastContents = "(TODO: Unexpected type: " + nextDataType + ")";
                    break;
            }

            // 过滤Excel单元格中出现的非可见字符和空格
            lastContents = NotPrintCharPattern.matcher(lastContents).replaceAll("").trim();
            // Cells that are empty after cleaning are left out of the row data, so a blank cell is
            // absent from the map rather than mapped to "". Its style entry, added at the start
            // tag, remains.
            if (lastContents.isEmpty()) {
                return;
            }

            // Create map for easy access and future write to cells
            getRowHolder().getData().put(this.index, lastContents);

        } else if (name.equals("row")) {
            // The finished row goes to handleRow before the holder is replaced, so the object
            // handleRow receives is not refilled by later cells.
            handleRow(getRowHolder());
            setRowHolder(new ParsedRow());
        }
    }

    /**
     * 处理解析完成的一行数据
     *
     * @param rowHolder 行数据
     */
    public abstract void handleRow(ParsedRow rowHolder);

    /**
     * 处理分析完后的单元格校验 比如某一列只能选择 Y N
     *
     * @param dataValidations 待处理的数据校验
     */
    public void handleDataValidation(Set<CellValidation> dataValidations) {
    }

    /**
     * 处理单元格注释
     *
     * @param sheetComments sheet名称： 注释
     */
    public void handleSheetComments(Map<String, CommentsTable> sheetComments) {

    }

    /**
     * Copies each comment that sits on row rowNum in the parsed sheets onto the already written
     * row for its sheet in nameRowsMap, moving the column with countIndex. Sheets with no row in
     * the map are skipped, and so are comments whose target cell was not created. Each copied
     * comment's VML text box gets mso-fit-shape-to-text so the box grows to fit its text.
     */
    protected void handleSheetComments(SXSSFWorkbook workBook, Map<String, SXSSFRow> nameRowsMap, int rowNum) {
        Map<String, CommentsTable> comments = this.getSheetComments();
        if (comments == null || comments.isEmpty()) {
            return;
        }
        for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
            String sheetName = entry.getKey();
            SXSSFSheet sheet = workBook.getSheet(sheetName);
            SXSSFRow row = nameRowsMap.get(entry.getKey());
            if (row == null) {
                continue;
            }
            SXSSFDrawing sxssfDrawing = sheet.createDrawingPatriarch();
            CommentsTable commentsTable = entry.getValue();
            Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
            while (cellAddresses.hasNext()) {
                CellAddress addr = cellAddresses.next();
                SXSSFCell cell = row.getCell(this.countIndex(addr.getColumn()));
                if (cell == null) {
                    continue;
                }
                XSSFComment comment = commentsTable.findCellComment(addr);
                // Only comments whose zero-based row equals rowNum are copied. Comments on other
                // rows of the sheet are left for other calls.
                if (comment.getRow() != rowNum) {
                    continue;
                }
                // Both anchor corners use the shifted column and rowNum.
                Comment temp = sxssfDrawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, this.countIndex(comment.getColumn()), rowNum, this.countIndex(comment.getColumn()), rowNum));
                temp.setString(comment.getString());
                cell.setCellComment(temp);
                XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions) sheet).getVMLDrawing(false);
                // The shape is looked up by the same row and shifted column as the anchor, which
                // finds the comment just created.
                CTShape commentShape = vmlDrawing.findCommentShape(rowNum, this.countIndex(comment.getColumn()));
                CTTextbox textBox = commentShape.getTextboxArray()[0];
                textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
            }
        }


    }

    /**
     * Maps each filled column to the set of columns it spans, up to but not including the next
     * filled column. The last filled column spans up to colCount. For example, keys 1 and 4 with
     * colCount 6 give 1 -> {1,2,3} and 4 -> {4,5}.
     */
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        Arrays.sort(integers);
        for (int index = 0, end = 0, count; index < integers.length; index++) {
            end = index + 1 < integers.length ? integers[index + 1] : this.getColCount();
            HashSet<Integer> range = new HashSet<>(rowData.size());
            for (count = integers[index]; count < end; count++) {
                range.add(count);
            }
            int2Range.put(integers[index], range);
        }
        return int2Range;
    }

    /**
     * 将牵扯到excel的方法初始化，才能做解析
     * 1:初始化workbook 2:处理合并单元格 3:设置单元格内容 4:设置单元格样式5:调整列宽
     *
     * @param workbook  写入的工作簿
     * @param sheetsMap sheet名称-对象
     * @param stylesMap 之前的样式
     * @param parsedRow 行数据
     * @param isAllData 是否处理全部数据
     */
    protected void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap,
                            ParsedRow parsedRow, boolean isAllData) {
        // The output sheet is created on first use and cached by name, so later rows of the same
        // sheet reuse it.
        SXSSFSheet sxssfSheet = sheetsMap.get(this.getCurrentSheetName());
        if (sxssfSheet == null) {
            sxssfSheet = workbook.createSheet(this.getCurrentSheetName());
            sheetsMap.put(this.getCurrentSheetName(), sxssfSheet);
        }
        // currentRow must be set before any handler runs, because handleIgnoreSheet and
        // handleNormallySheet read their values from it.
        currentRow = parsedRow;

        int currRowNum = parsedRow.getRowNum();

        // Sheets listed in effectSheetNames go to handleSheet, names ending in DDM are copied as
        // plain strings, and any other sheet is copied with merges, styles and row height. Rows
        // without data are skipped except on DDM sheets.
        if (effectSheetNames.contains(getCurrentSheetName())) {
            if (parsedRow.getData() != null && parsedRow.getData().size() != 0) {
                this.handleSheet(parsedRow, workbook, sxssfSheet, stylesMap, isAllData);
            }
        } else if (this.getCurrentSheetName().endsWith("DDM")) {
            handleIgnoreSheet(sxssfSheet, currRowNum);
        } else if (parsedRow.getData() != null && parsedRow.getData().size() != 0) {
            //处理合并单元格
            this.handleMergeCells(sxssfSheet, this.getMergeCellList().get(this.getCurrentSheetName()));
            //处理单元格,行高
            this.handleNormallySheet(workbook, sxssfSheet, currRowNum, stylesMap, parsedRow);
        }
    }

    /**
     * Writes each value of currentRow as a string cell in its own column, with no style and no
     * column shift.
     */
    protected void handleIgnoreSheet(SXSSFSheet sheet, int currRowNum) {
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }

    }

    /**
     * Writes one row of an ordinary sheet at its parsed row number and height. First, each column
     * with a recorded style gets a cell with that style and its value, or "" if it had no text.
     * Then any value still without a cell is written unstyled. Columns are not shifted here.
     */
    @ExcludeFromJacocoGeneratedReport
    protected void handleNormallySheet(SXSSFWorkbook workbook, SXSSFSheet sheet, int currRowNum,
                                       Map<Integer, CellStyle> stylesMap, ParsedRow parsedRow) {
        Map<Integer, Integer> cellStyles = parsedRow.getStyles();
        // Column widths and default styles are applied only for columns that have data in this
        // row.
        this.handleNormallyColStyle(workbook, sheet, stylesMap, parsedRow.getData());
        SXSSFRow row = getRow(sheet, currRowNum);
        row.setHeightInPoints(parsedRow.getHeight());
        //把所有单元格写入Excel，如果在styleMap中找不到样式对应的index则使用默认样式
        Map<Integer, String> rowData = currentRow.getData();
        cellStyles.forEach((key, value) -> {
            SXSSFCell cell = row.createCell(key);
            cell.setCellType(CellType.STRING);
            cell.setCellValue(rowData.getOrDefault(key, ""));
            cell.setCellStyle(this.getCellStyleByStyleIndex(workbook, stylesMap, value));
        });
        rowData.forEach((key, value) -> {
            if (row.getCell(key) == null) {
                SXSSFCell cell = row.createCell(key);
                cell.setCellValue(value);
            }
        });
    }

    /**
     * Reuses an existing row so cells written in several passes end up in one row.
     */
    protected SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        return row;
    }

    /**
     * 处理有效sheet的行数据，由子类实现
     *
     * @param parsedRow
     * @param workbook
     * @param sxssfSheet
     * @param stylesMap
     * @param isAllData
     */
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, boolean isAllData) {


    }

    /**
     * Writes a row of a listed sheet with its hidden flag and height. Columns are shifted with
     * countIndex, and columns at or above MAX_COL_COUNT are skipped.
     */
    protected void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, int currRowNum) {
        Map<Integer, Integer> cellStyles = parsedRow.getStyles();
        SXSSFRow row = getRow(sxssfSheet, currRowNum);
        row.setHidden(parsedRow.isHideRow());
        row.setHeightInPoints(parsedRow.getHeight());
        for (Map.Entry<Integer, String> entry : parsedRow.getData().entrySet()) {
            Integer columnNum = entry.getKey();
            if (columnNum < MAX_COL_COUNT) {
                putRowData(workbook, row, stylesMap, entry, cellStyles);
            }
        }
    }

    private void putRowData(SXSSFWorkbook workbook, SXSSFRow row, Map<Integer, CellStyle> stylesMap, Map.Entry<Integer, String> entry, Map<Integer, Integer> cellStyles) {
        // Without an error column every cell moves right by one, e.g. column 0 goes to 1, which
        // leaves output column 0 empty.
        int cellIndex = countIndex(entry.getKey());
        // 已包含错误列时，不写入第0列
        if (hasErrorRow && cellIndex == 0) {
            return;
        }
        SXSSFCell sxssfCell = row.createCell(cellIndex);
        Integer styleIndex = cellStyles.get(entry.getKey());
        sxssfCell.setCellStyle(this.getCellStyleByStyleIndex(workbook, stylesMap, styleIndex));
        sxssfCell.setCellValue(entry.getValue());
    }

    /**
     * Returns the cached output style for a parsed style index. On first use it clones the style
     * from the parsed styles table into workbook and caches the clone in stylesMap. A null index
     * or a missing styles table returns whatever stylesMap already holds for that key, which may
     * be null.
     */
    protected CellStyle getCellStyleByStyleIndex(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap, Integer styleIndex) {
        CellStyle cellStyle = stylesMap.get(styleIndex);
        if (cellStyle == null && styleIndex != null && this.getStylesTable() != null && getStylesTable().getStyleAt(styleIndex) != null) {
            cellStyle = workbook.createCellStyle();
            cellStyle.cloneStyleFrom(this.getStylesTable().getStyleAt(styleIndex));
            stylesMap.put(styleIndex, cellStyle);
        }
        return cellStyle;
    }

    /**
     * Applies every recorded column width and default style. The one-based key is used as the
     * index unchanged when there is no error column, and reduced by one when there is. For
     * example, key 3 (column C) goes to index 3 (column D) without an error column and to index 2
     * with one.
     */
    protected void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, Boolean hasErrorRow) {
        int offset = 0;
        if (hasErrorRow) {
            offset--;
        }
        // 处理列宽信息
        int finalOffset = offset;
        this.getColHolder().getColProperty().forEach((key, value) -> {
            if (value.get("style") != null) {
                sxssfSheet.setDefaultColumnStyle(key + finalOffset, this.getCellStyleByStyleIndex(workbook, stylesMap, Integer.parseInt((String) value.get("style"))));
            }
            // 设置列宽
            if (value.get("colWidth") != null && NumberUtils.isParsable(String.valueOf(value.get("colWidth")))) {
                double colWidth = Double.parseDouble(String.valueOf(value.get("colWidth")));
                // The width is in characters, and multiplying by 8 * 32 = 256 gives POI's unit of
                // 1/256 of a character, so 10.5 becomes 2688.
                sxssfSheet.setColumnWidth(key + finalOffset, (int) (colWidth * 8 * 32));
            }
        });
    }

    @ExcludeFromJacocoGeneratedReport
    protected void handleNormallyColStyle(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, Map<Integer, String> data) {
        // 列属性的序号从1开始，减1后与数据列下标对齐
        Set<Integer> integers = data.keySet();
        // Only columns present in data are touched, so key 3 is applied only if data has index 2.
        this.getColHolder().getColProperty().entrySet().stream().filter((e) -> integers.contains(e.getKey() - 1)).forEach((entry) -> {
            int colIndex = entry.getKey() - 1;
            Map<String, Object> value = entry.getValue();
            if (value.get("style") != null) {
                sxssfSheet.setDefaultColumnStyle(colIndex, this.getCellStyleByStyleIndex(workbook, stylesMap, Integer.parseInt((String) value.get("style"))));
            }
            // 设置列宽
            if (value.get("colWidth") != null && NumberUtils.isParsable(String.valueOf(value.get("colWidth")))) {
                double colWidth = Double.parseDouble(String.valueOf(value.get("colWidth")));
                sxssfSheet.setColumnWidth(colIndex, (int) (colWidth * 8 * 32));
            }
        });
    }

    /**
     * Maps a zero-based parsed column to its output column. putRowData, handleSheetComments and
     * CharsToNumber all use it so they shift columns the same way.
     */
    @ExcludeFromJacocoGeneratedReport
    protected int countIndex(int index) {
        // 已包含错误列时保持原下标
        if (hasErrorRow) {
            return index;
        } else {
            // 否则整体右移一列
            return index + 1;
        }
    }

    /**
     * Recreates each collected list validation on the output sheet of the same name, so sheets
     * must hold an entry for every validation's sheet name. A range may list several
     * space-separated areas such as "A2:A10 C2". Each area is split into column and row numbers,
     * with the column already shifted by CharsToNumber, and rows are turned from one-based to
     * zero-based. Validations with no formula are skipped.
     */
    protected void handleValidations(Set<CellValidation> cellValidations, Map<String, SXSSFSheet> sheets) {
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = validation.getValidation();
            if (refValidation == null) {
                continue;
            }

            // Ranges are upper-cased before splitting, so "a4" is read as A4.
            String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
            if (rangeStrs.length > 0) {
                for (String rg : rangeStrs) {
                    List<Integer> ranges = this.splitRange(rg.split(":"));
                    int rangeSize = ranges.size();

                    CellRangeAddressList addressList = null;
                    // -1 marks column letters that were absent, not letters, or too large.
                    if (ranges.contains(-1)) {
                        continue;
                    }
                    // Two numbers mean a single cell and four mean a rectangle; any other count
                    // adds nothing. For example, "A4" without an error column gives column 1 and
                    // row 4, so the address is row 3, column 1.
                    if (rangeSize == 2) {
                        // 例如：A4  表示单个单元格设置为数据有效性
                        addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(0)));
                    } else if (rangeSize == 4) {
                        // 例如：AA4:AB8  表示AA列的第4行~AB列的第8行 的单元格设置为数据有效性
                        addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(3) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(2)));
                    }

                    if (addressList != null) {
                        DataValidation dataValidation = helper.createValidation(helper.createFormulaListConstraint(validation.getValidation()), addressList);
                        if (dataValidation instanceof XSSFDataValidation) {
                            //设置下拉框显示
                            dataValidation.setSuppressDropDownArrow(true);
                            //错误时弹出错误信息提示框
                            dataValidation.setShowErrorBox(true);
                        } else {
                            dataValidation.setSuppressDropDownArrow(false);
                        }

                        sheet.addValidationData(dataValidation);
                    }
                }

            }
        }
    }

    /**
     * Adds every merge range without POI's overlap checks. When there is no error column yet but
     * this sheet needs one, the range moves right by one column, so "A1:B1" becomes B1:C1.
     */
    @ExcludeFromJacocoGeneratedReport
    protected void handleMergeCells(SXSSFSheet sxssfSheet, List<String> mergeCellList, Boolean isHasErrorCol, boolean currentSheetNeedErrorColum) {
        if (mergeCellList == null || mergeCellList.size() == 0) {
            return;
        }
        for (String mergeCell : mergeCellList) {
            CellRangeAddress cellAddresses = CellRangeAddress.valueOf(mergeCell);
            // 未包含错误列且当前sheet需要错误列时，合并区域整体右移一列
            if (!isHasErrorCol && currentSheetNeedErrorColum) {
                cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + 1);
                cellAddresses.setLastColumn(cellAddresses.getLastColumn() + 1);
            }
            sxssfSheet.addMergedRegionUnsafe(cellAddresses);
        }

    }

    /**
     * Adds the merge ranges only if the sheet has no merged regions yet, so calling it for every
     * row adds them once. Unlike the other overload, it keeps the parsed columns.
     */
    protected void handleMergeCells(SXSSFSheet sxssfSheet, List<String> mergeCellList) {
        if (mergeCellList == null || mergeCellList.size() == 0) {
            return;
        }

        if (sxssfSheet.getMergedRegions().size() > 0) {
            return;
        }

        for (String mergeCell : mergeCellList) {
            CellRangeAddress cellAddresses = CellRangeAddress.valueOf(mergeCell);
            sxssfSheet.addMergedRegion(cellAddresses);
        }

    }

    /**
     * Turns each reference such as "AB12" into two numbers: the column from CharsToNumber and the
     * row as written. "A4:B8" without an error column gives [1, 4, 2, 8]. Letters are read from
     * the first character on while they are A to Z. If a part fails to parse, the error is logged
     * and the numbers gathered so far are returned.
     */
    private List<Integer> splitRange(String[] subRanges) {
        List<Integer> ranges = new ArrayList<>();
        try {
            for (String subRange : subRanges) {
                int j = 0;
                int k = 1;
                int len = subRange.length();

                while (k < len) {
                    char c = subRange.charAt(k);
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                    k++;
                }

                ranges.add(this.CharsToNumber(subRange.substring(j, k)));
                ranges.add(Integer.parseInt(subRange.substring(k)));
            }
        } catch (Throwable e) {
            LOGGER.error(e);
        }

        return ranges;
    }

    /**
     * Reads column letters as base 26 with digits 1 to 26 and returns the zero-based column
     * shifted by countIndex. For example, "AB" is 1*26 + 2 = 28, which gives 28 without an error
     * column and 27 with one. Empty or non-letter text, or a value above Integer.MAX_VALUE, gives
     * -1.
     */
    private int CharsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }

        String upperLetter = letter.toUpperCase();
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }

        long num = 0;
        long base = 1;
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            // Letters are read as one-based digits. Without an error column, "A" gives 1 and
            // "AA" gives 27, which is the zero-based column shifted right by one.
            num += (ch - 'A' + 1) * base;
            base *= 26;

            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }

        return (int) (num - 1 + countIndex(0));
    }

    protected SXSSFCell getCell(SXSSFRow row) {
        return row.getCell(0) != null ? row.getCell(0) : row.createCell(0);
    }

    /**
     * Hides every sheet whose name ends in DDM. Indexes are gathered first and hidden after the
     * loop, so sheet visibility is not changed while the workbook is being iterated.
     */
    protected void ignoreSheet(SXSSFWorkbook workbook) {
        Set<Integer> ddlSheetIndex = new HashSet<>();
        workbook.forEach((sheet) -> {
            if (sheet.getSheetName().endsWith("DDM")) {
                ddlSheetIndex.add(workbook.getSheetIndex(sheet.getSheetName()));
            }
        });
        ddlSheetIndex.forEach((index) -> workbook.setSheetHidden(index, true));
        ddlSheetIndex.clear();
    }

    /**
     * Seeds stylesMap with a red-font style under key -1 and a green-font style under key -2.
     * Callers then get them through getCellStyleByStyleIndex without any cloning.
     */
    protected void initStylesMap(SXSSFWorkbook sxssfWorkbook, Map<Integer, CellStyle> stylesMap) {
        // 默认的错误提示红色样式
        CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
        Font redFont = sxssfWorkbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        redCellStyle.setFont(redFont);
        stylesMap.put(-1, redCellStyle);

        // 绿色样式
        CellStyle greenCellStyle = sxssfWorkbook.createCellStyle();
        Font font = sxssfWorkbook.createFont();
        font.setColor(IndexedColors.GREEN.getIndex());
        greenCellStyle.setFont(font);
        stylesMap.put(-2, greenCellStyle);
    }

    /**
     * The collected validations go to handleDataValidation and are then cleared, so an override
     * must copy any it wants to keep. The comments map is passed without being cleared.
     */
    @Override
    public void endDocument() throws SAXException {
        this.handleDataValidation(this.dataValidations);
        dataValidations.clear();
        this.handleSheetComments(this.sheetComments);
    }

    /**
     * SAX may split one element's text across several calls, so each piece is appended to
     * lastContents, which startElement resets.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        lastContents += new String(ch, start, length);
    }

    @SdkInternal
    public StylesTable getStylesTable() {
        return stylesTable;
    }

    @SdkInternal
    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    @SdkInternal
    public SharedStringsTable getSharedStringsTable() {
        return sst;
    }

    public void setSharedStringsTable(SharedStringsTable sst) {
        this.sst = sst;
    }

    @SdkInternal
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    @SdkInternal
    public void setRowHolder(ParsedRow holder) {
        this.rowHolder = holder;
    }

    @SdkInternal
    public ParsedCol getColHolder() {
        return colHolder;
    }

    @SdkInternal
    public void setColHolder(ParsedCol colHolder) {
        this.colHolder = colHolder;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public void setAllSheetNames(List<String> allSheetNames) {
        this.allSheetNames = allSheetNames;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    /**
     * Starts a new sheet by setting its name and creating fresh row and column holders, so it must
     * run before that sheet's rows are parsed.
     */
    public void setCurrentSheetName(String sheetName) {
        this.currentSheetName = sheetName;
        this.rowHolder = new ParsedRow();
        this.colHolder = new ParsedCol();
    }

    /**
     * Cell kinds chosen from the t attribute in startElement. A value that is absent or not
     * recognised gives NUMBER.
     */
    public enum XSSFDataType {
        BOOL,
        ERROR,
        FORMULA,
        INLINESTR,
        SSTINDEX,
        NUMBER
    }

    /**
     * One parsed row holding cell text by zero-based column, style index by zero-based column,
     * formula text by column plus one, and the row number, hidden flag and height (default 20).
     */
    public static class ParsedRow {
        Map<Integer, String> data = new HashMap();
        private int rowNum;
        private boolean hideRow = false;
        private float height = 20;
        private Map<Integer, Integer> cellStyles = new HashMap<>();
        private Map<Integer, String> cellCalculation = new HashMap<>();

        public Map<Integer, Integer> getStyles() {
            return cellStyles;
        }

        public void addCellStyles(Integer index, Integer styleIndex) {
            this.cellStyles.put(index, styleIndex);
        }

        public Map<Integer, String> getCellCalculation() {
            return cellCalculation;
        }

        public void addCellCalculation(Integer index, String cellCalculation) {
            this.cellCalculation.put(index, cellCalculation);
        }

        public float getHeight() {
            return height;
        }

        // 设置行高的方法
        public void setHeight(float height) {
            this.height = height;
        }

        public int getRowNum() {
            return rowNum;
        }

        public void setRowNum(int rowNum) {
            this.rowNum = rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        /**
         * A row counts as empty when it has no values or only blank ones, so {0=" "} is empty.
         */
        public boolean isEmpty() {
            if (!data.isEmpty()) {
                for (String v : data.values()) {
                    if (StringUtils.isNotBlank(v)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public String get(Integer i) {
            return data.get(i);
        }

        public boolean isHideRow() {
            return hideRow;
        }

        public void setHideRow(boolean hideRow) {
            this.hideRow = hideRow;
        }
    }

    /**
     * Column properties keyed by one-based column number. Each map holds "colWidth" and "style" as
     * read from the col element, and style may be null.
     */
    public static class ParsedCol {
        Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }

    /**
     * A list validation read from a sheet, holding its range as written, e.g. "A2:A100 C2", and
     * its list formula.
     */
    public static class CellValidation {
        private final String sheetName;

        private String range;

        private String validation;

        public CellValidation(String sheetName) {
            this.sheetName = sheetName;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public void setValidation(String validation) {
            this.validation = validation;
        }

        @Override
        public int hashCode() {
            // Hash and equality use only range and formula, not sheetName. In the HashSet of
            // collected validations, two entries with the same range and formula therefore count
            // as one.
            int hashcode = 1;
            hashcode = 31 * hashcode + (getRange() == null ? 0 : getRange().hashCode());
            hashcode = 31 * hashcode + (getValidation() == null ? 0 : getValidation().hashCode());
            return hashcode;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CellValidation)) {
                return false;
            } else {
                CellValidation other = (CellValidation) obj;
                return (getRange() != null ? getRange().equals(other.getRange()) : other.getRange() == null) &&
                        (getValidation() != null ? getValidation().equals(other.getValidation()) : other.getValidation() == null);
            }
        }
    }
}
