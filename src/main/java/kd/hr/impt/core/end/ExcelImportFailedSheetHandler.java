/*
 * Rebuilds an uploaded import workbook into one or two result workbooks while the parent SAX
 * parser feeds it rows. An error workbook is always built, and a full-data workbook is built too
 * unless the constructor decides that only errors are reported. handleRow hands each row to
 * initBook once per target workbook, and handleSheet writes a result column in front of the data:
 * the row's logged message, a failure label on the first row of a failed range, or a success label
 * in the full book. The error book packs its kept rows together using curErrorLineNum, so header
 * position and row counters carry over between calls on one sheet. When the last sheet ends, both
 * books are written, uploaded, stored in the import context and cached under the task id.
 */
package kd.hr.impt.core.end;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.SheetHandler;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

/**
 * SheetHandler接口实现，解析单个sheet页，为解析excel提供服务
 */
public class ExcelImportFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelImportFailedSheetHandler.class);
    private String templateNum;
    /**
     * Two separate target workbooks: sxssfWorkbook receives every row with its result,
     * sxssfWorkbookOfErr only the rows that take part in a failure.
     */
    private final SXSSFWorkbook sxssfWorkbook;
    private final SXSSFWorkbook sxssfWorkbookOfErr;
    /**
     * Sheets and styles are kept per workbook, because a POI CellStyle belongs to the workbook
     * that created it.
     */
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>();
    private final Map<String, SXSSFSheet> sheetsOfErrMap = new HashMap<>();
    /**
     * Header row of each sheet, keyed by sheet name; handleSheet stores it and handleSheetComments
     * reads it back.
     */
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>();
    private final Map<Integer, CellStyle> stylesMap = new HashMap<>();
    private final Map<Integer, CellStyle> stylesOfErrMap = new HashMap<>();
    private final Reporter importWorker;
    /**
     * Set once in the constructor; when true, the full-data workbook is never filled, written or
     * uploaded.
     */
    private final boolean isOnlyErrorReport;
    /**
     * 当前错误信息行
     */
    private int curErrorLineNum = 0;
    /**
     * True when row 0 of the current sheet holds the template number; that sheet's header is at
     * zero-based row 5 instead of 4.
     */
    private boolean isFirstSheet = true;
    /**
     * Whether column 0 of the current sheet gets a result column; countIndex reads it to shift the
     * data columns.
     */
    private boolean currentSheetNeedErrorColum = true;

    public ExcelImportFailedSheetHandler(Reporter reporter) {
        this.importWorker = reporter;
        ImportContext importContext = importWorker.getImportStart().getImportContext();
        this.templateNum = importContext.getTpl().getString("number");
        // For templates whose source is "full", the number is cut at its last "_", so "abc_1"
        // becomes "abc", the value handleSheet compares with the first cell of each sheet.
        if ("full".equalsIgnoreCase(importContext.getTpl().getString("source"))) {
            templateNum = templateNum.substring(0, templateNum.lastIndexOf("_"));
        }
        // A window of 5000 keeps that many rows in memory per sheet and flushes older rows to temp
        // files.
        this.sxssfWorkbook = new SXSSFWorkbook(5000);
        this.sxssfWorkbookOfErr = new SXSSFWorkbook(5000);
        int successedBillCount = importContext.getSuccessedBillCount().get();
        if (importContext.isSerialModel()) {
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            int totalBillCount = importContext.getTotalBillCount();
            // In serial mode a partial validation, such as 3 of 10 bills validated, always yields
            // both books; otherwise only errors are reported unless all bills validated and at
            // least one was saved, so 10 of 10 validated with 0 saved still gives the error book
            // alone.
            if (0 < successedValidateBillCount && successedValidateBillCount < totalBillCount) {
                this.isOnlyErrorReport = false;
            } else {
                this.isOnlyErrorReport = successedValidateBillCount != totalBillCount || successedBillCount == 0;
            }
        } else {
            // Outside serial mode the full-data book is built only when at least one bill
            // succeeded.
            this.isOnlyErrorReport = successedBillCount == 0;
        }
        // writeErrCell later looks up keys -1 (failure) and -2 (success) in these per-workbook
        // style maps.
        initStylesMap(sxssfWorkbook, stylesMap);
        initStylesMap(sxssfWorkbookOfErr, this.stylesOfErrMap);
    }

    /**
     * Feeds each parsed row to the full-data workbook first (flag true), then to the error
     * workbook (flag false).
     */
    @Override
    public void handleRow(ParsedRow parsedRow) {
        if (!isOnlyErrorReport) {// 导入存在成功数据时才生成成功记录excel
            this.initBook(sxssfWorkbook, this.sheetsMap, stylesMap, parsedRow, true);
        }
        this.initBook(sxssfWorkbookOfErr, this.sheetsOfErrMap, this.stylesOfErrMap, parsedRow, false);

    }

    /**
     * Writes one parsed row into the given sheet, at its own row number in the full book or at the
     * next packed row in the error book; the sheet's error log uses one-based row numbers, so
     * zero-based row 7 is looked up as 8.
     */
    @Override
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook sxssfWorkbook, SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        ImportLog importLog = this.importWorker.getImportStart().getImportContext().getImportLog();
        // A result column is needed in every sheet of the full book, but in the error book only
        // for sheets that have logged errors.
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(this.getCurrentSheetName());
        // 当前Sheet页是否需要填充错误列
        currentSheetNeedErrorColum = isAllData || (errorLog != null && errorLog.size() != 0);
        int currRowNum = parsedRow.getRowNum();
        // On row 0, an empty first cell means the file already carries a result column, so the
        // template number is read from column 1; a match marks the main sheet and seeds
        // curErrorLineNum with the header row, 5 or 4.
        if (currRowNum == 0) {
            this.hasErrorRow = StringUtils.isEmpty(HIESUtil.getSplitValue(parsedRow.get(0)));
            this.isFirstSheet = templateNum.equals(HIESUtil.getSplitValue(parsedRow.get(this.hasErrorRow ? 1 : 0)));
            this.curErrorLineNum = this.isFirstSheet ? 5 : 4;
            // 合并分类标题单元格
            handleMergeCells(sheet, this.getMergeCellList().get(getCurrentSheetName()), this.hasErrorRow, this.currentSheetNeedErrorColum);
            // 处理多列样式
            handleDataColStyle(sxssfWorkbook, sheet, stylesMap, this.hasErrorRow);
        }
        // 表头
        int sheetReadRow = this.isFirstSheet ? 5 : 4;
        DynamicObject tpl = this.importWorker.getImportStart().getImportContext().getTpl();
        if ("localupload".equalsIgnoreCase(tpl.getString("tplgenmode"))) {
            // Locally uploaded templates take the header row from the sheet's recorded read row
            // minus 2; for an unrecorded sheet the default adds 2 first, leaving 5 or 4 unchanged.
            // curErrorLineNum is set to it on every row handled here.
            sheetReadRow = this.importWorker.getImportStart().getImportContext().getReadRowOfSheetName().getOrDefault(this.getCurrentSheetName(), sheetReadRow + 2) - 2;
            this.curErrorLineNum = sheetReadRow;
        }
        if (currRowNum == sheetReadRow) {
            SXSSFRow curRow = getRow(sheet, currRowNum);
            this.nameRowsMap.put(getCurrentSheetName(), curRow);
            if (this.currentSheetNeedErrorColum) { // 错误文件，需要创建错误信息列
                SXSSFCell cell = curRow.createCell(0);
                ImportContext importContext = this.importWorker.getImportStart().getImportContext();
                // Serial imports with issMPartInstore false and not all bills validated title the
                // column as a validation result; all other cases title it as an import result.
                if (importContext.isSerialModel() && !importContext.issMPartInstore() &&
                        importContext.getSuccessedValidateBillCount().get() != importContext.getTotalBillCount()) {
                    cell.setCellValue(ResManager.loadKDString("校验结果", "ExcelImportFailedSheetHandler_4", "hrmp-hies-import"));
                } else {
                    cell.setCellValue(ResManager.loadKDString("引入结果", "ExcelImportFailedSheetHandler_0", "hrmp-hies-import"));
                }
                // Width is in 1/256 of a character, so 12800 gives room for about 50 characters of
                // message.
                sheet.setColumnWidth(0, 12800);
            }
            // 内容
        } else if (currRowNum > sheetReadRow) {
            int curLine = this.writeErrCell(sheet, stylesMap, isAllData, currRowNum, errorLog, parsedRow);
            // A negative line means the error book leaves this row out; otherwise the returned
            // index is where the data is copied, which can differ from the source row in the
            // packed error book.
            if (curLine < 0) {
                return;
            } else {
                currRowNum = curLine;
            }
        }

        this.handleCorrectRow(parsedRow, sxssfWorkbook, sheet, stylesMap, currRowNum);
    }

    /**
     * 写入导入结果
     */
    @ExcludeFromJacocoGeneratedReport
    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, boolean isAllData,
                             int currRowNum, ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog, ParsedRow parsedRow) {
        // Writes the result cell of a data row and returns its target row, or -1 when the error
        // book skips the row. A message logged for exactly this row takes precedence; otherwise
        // the row is checked against the logged start-end ranges, which are one-based and
        // inclusive.
        ImportRowErrorLog rowErrLog = errorLog == null ? null : errorLog.get(currRowNum + 1);
        if (rowErrLog != null) {
            String mergeLogStr;
            // Messages longer than 4000 characters are cut to 3996 characters plus "...", giving
            // 3999.
            if (rowErrLog.getMsg().length() > 4000) {
                mergeLogStr = rowErrLog.getMsg().substring(0, 3996);
                mergeLogStr = mergeLogStr.concat("...");
            } else {
                mergeLogStr = rowErrLog.getMsg();
            }
            SXSSFRow curRow;
            SXSSFCell cell;
            // 输出所有数据时，此时不用考虑合并单元格情况，如果不输出所有数据，则需要考虑合并单元格的影响，行号不能直接通过currRowNum
            if (isAllData) {
                curRow = getRow(sheet, currRowNum);
                cell = getCell(curRow);
            } else {
                // The packed counter advances before use, so with a header at row 5 the first
                // failed row lands on row 6 directly below it.
                curRow = getRow(sheet, ++curErrorLineNum);
                cell = getCell(curRow);
                currRowNum = curErrorLineNum;
            }
            // Rows hidden in the source stay hidden in the copy.
            curRow.setHidden(parsedRow.isHideRow());
            cell.setCellValue(mergeLogStr);
            cell.setCellStyle(stylesMap.get(-1));
            return currRowNum;
        }
        if (isAllData) {
            if (errorLog != null) {
                Optional<ImportRowErrorLog> entry = hasEntry(currRowNum, errorLog);
                if (entry.isPresent()) {
                    // Only the first row of a failed range, where the one-based number equals the
                    // start index, gets the failure label: for a range 8 to 10, zero-based row 7
                    // is labelled and rows 8 and 9 keep an empty result cell.
                    if (currRowNum + 1 == entry.get().getStartIndex()) {
                        SXSSFRow row = getRow(sheet, currRowNum);
                        SXSSFCell cell = getCell(row);
                        cell.setCellValue(ResManager.loadKDString("失败", "ExcelImportFailedSheetHandler_5", "hrmp-hies-import"));
                        cell.setCellStyle(stylesMap.get(-1));
                    }
                    return currRowNum;
                }
            }
            // Rows with no own log entry and in no failed range count as successful in the full
            // book.
            SXSSFRow row = getRow(sheet, currRowNum);
            SXSSFCell cell = getCell(row);
            cell.setCellValue(ResManager.loadKDString("成功", "ExcelImportFailedSheetHandler_1", "hrmp-hies-import"));
            cell.setCellStyle(stylesMap.get(-2));
        } else {
            if (errorLog != null) {
                Optional<ImportRowErrorLog> entry = hasEntry(currRowNum, errorLog);
                if (entry.isPresent()) {
                    if (currRowNum + 1 == entry.get().getStartIndex()) {
                        // The label goes to the row the counter takes at the end of this branch.
                        SXSSFRow row = getRow(sheet, curErrorLineNum + 1);
                        SXSSFCell cell = getCell(row);
                        cell.setCellValue(ResManager.loadKDString("失败", "ExcelImportFailedSheetHandler_5", "hrmp-hies-import"));
                        cell.setCellStyle(stylesMap.get(-1));
                    }
                } else {
                    // Rows outside every failed range are left out of the error book.
                    return -1;
                }
            } else {
                return -1;
            }
            // Each kept row of a range, labelled or not, takes the next packed row.
            currRowNum = ++curErrorLineNum;
        }
        return currRowNum;
    }

    /**
     * Linear scan over all logged ranges of the sheet for one that contains the one-based row;
     * when several match, the first in the map's iteration order is returned.
     */
    @ExcludeFromJacocoGeneratedReport
    private Optional<ImportRowErrorLog> hasEntry(int currRowNum, ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog) {
        int finalCurrRowNum = currRowNum + 1;
        return errorLog.values().stream().filter(log -> log.getStartIndex() <= finalCurrRowNum && log.getEndIndex() >= finalCurrRowNum).findFirst();
    }

    /**
     * Sets the declared used range of the finished sheet in both books, then writes and uploads
     * the workbooks when the sheet is the last one.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        XSSFSheet sheet = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(this.getCurrentSheetName());
        if (sheet != null) {
            // The last column is the column count, plus one when a result column was prepended; 6
            // source columns without an existing result column give 7, converted to a column label
            // and joined with the row count.
            String ref = HIESUtil.tranDecimalToBase26(this.hasErrorRow ? this.getColCount() : this.getColCount() + 1);
            if (!isOnlyErrorReport) {
                CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(this.getCurrentSheetName()).getCTWorksheet();
                ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(this.getRowCount())));
            }
            CTWorksheet errCtSheet = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(this.getCurrentSheetName()).getCTWorksheet();
            errCtSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(this.getRowCount())));
        }
        //判断是否为最后一个sheet，是则生成文件
        String lastsheet = this.getAllSheetNames().get(this.getAllSheetNames().size() - 1);
        // Output is triggered only by the last name in the sheet list, so each book is written
        // once per document, after all sheets are filled.
        if (this.getCurrentSheetName() != null && this.getCurrentSheetName().equals(lastsheet)) {
            if (!isOnlyErrorReport) {
                ignoreSheet(sxssfWorkbook);
            }
            ignoreSheet(sxssfWorkbookOfErr);
            // An IOException is only logged, so the URLs in the context may stay unset and
            // writeUrlCache does not run.
            try {
                if (!isOnlyErrorReport) {
                    generateFileUrl(sxssfWorkbook, true);
                }
                generateFileUrl(sxssfWorkbookOfErr, false);
                writeUrlCache();
            } catch (IOException ioException) {
                LOGGER.error("ExcelImportFailedSheetHandler_endDocument() ioException:{}", ioException.getMessage());
            }
        }
    }

    /**
     * 生成规范报告，并将上传后的URL写入导入上下文
     */
    @ExcludeFromJacocoGeneratedReport
    private void generateFileUrl(SXSSFWorkbook sxssfWorkbook, boolean isAllData) throws IOException {
        // Writes the workbook to a temp file, uploads it through the attachment file service and
        // stores the URL in the context field chosen by isAllData. The workbook is disposed and
        // closed in every case, so each workbook can be written only once.
        if (this.getActiveTab() != null) {
            try {
                // A failure to activate the named tab is caught and logged, and the default active
                // sheet is kept.
                sxssfWorkbook.setActiveSheet(sxssfWorkbook.getSheetIndex(this.getActiveTab()));
            } catch (Exception e) {// 无此Sheet页时异常捕获，继续执行
                LOGGER.error("setActiveSheet_activeTab=" + this.getActiveTab(), e);
            }
        }
        ImportStart importStart = importWorker.getImportStart();
        ImportContext importContext = importStart.getImportContext();
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        try (OutputStream fos = new FileOutputStream(temp);
             FileInputStream fis = new FileInputStream(temp)) {
            // The input stream was opened alongside the output, but the upload reads it only after
            // the write has completed.
            sxssfWorkbook.write(fos);
            String firstFileName = ResManager.loadKDString("引入失败_", "ExcelImportFailedSheetHandler_2", "hrmp-hies-import");
            // The success prefix is used only when every bill succeeded, and then for both
            // workbooks.
            if (importStart.getImportContext().getSuccessedBillCount().intValue() == importStart.getImportContext().getTotalBillCount()) {
                firstFileName = ResManager.loadKDString("引入成功_", "ExcelImportFailedSheetHandler_3", "hrmp-hies-import");
            }
            LocalDate now = LocalDate.now();
            // The name is the prefix, the source name up to its first dot, "_" and month and day
            // padded by %02d%02d: "staff.v2.xlsx" with month 3 and day 7 gives prefix +
            // "staff_0307.xlsx".
            String fileName = firstFileName.concat(importContext.getFileName().split("\\.")[0]).concat("_")
                    .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            //去除文件名中非法字符
            fileName = HIESConstant.SpecCharPattern.matcher(fileName).replaceAll("");
            RequestContext rc = RequestContext.getOrCreate();
            // A fresh UUID after the main form id keeps the stored path distinct even when two
            // uploads share a file name.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), importContext.getAppId(), importContext.getMainFormId() + UUID.randomUUID().toString(), fileName);
            FileItem fileItem = new FileItem(fileName, path, fis);
            String uploadUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            if (isAllData) {
                importContext.setErrorFileForAllData(uploadUrl);
            } else {
                importContext.setErrorFileForErrorData(uploadUrl);
            }

        } finally {
            // dispose removes the temp files that SXSSF wrote while streaming rows.
            sxssfWorkbook.dispose();
            sxssfWorkbook.close();
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable localTempError) {
                LOGGER.error(localTempError);
            }
        }
    }

    /**
     * Publishes both URLs under the task's cache path in the "hies" application cache;
     * generateFileUrl does not set the full-data URL when only errors are reported.
     */
    private void writeUrlCache() {
        ImportStart importStart = importWorker.getImportStart();
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("errorFileForAllData", importStart.getImportContext().getErrorFileForAllData());
        customData.put("errorFileForErrorData", importStart.getImportContext().getErrorFileForErrorData());
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "urls"), customData);
    }

    /**
     * Data validations go to each produced workbook's sheets; the full book is skipped when it is
     * not built.
     */
    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        if (!isOnlyErrorReport) {
            handleValidations(cellValidations, sheetsMap);
        }
        handleValidations(cellValidations, this.sheetsOfErrMap);
    }

    /**
     * Header comments are rebuilt in each produced book from the stored header rows, at row 5 for
     * the main sheet or 4 otherwise, and the parsed comment tables are cleared afterwards.
     */
    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        if (!isOnlyErrorReport) {
            // 处理注释
            this.handleSheetComments(sxssfWorkbook, this.nameRowsMap, isFirstSheet ? 5 : 4);
        }
        this.handleSheetComments(sxssfWorkbookOfErr, this.nameRowsMap, isFirstSheet ? 5 : 4);
        if (comments != null) {
            comments.clear();
        }
    }

    /**
     * Shifts a source column index right by one when a result column was prepended, so source
     * column 0 lands in column 1; files that already carry the column keep their indexes.
     */
    @Override
    protected int countIndex(int index) {
        //如果当前sheet没有错误标题列，且当前sheet需要在最前面增加一个错误列，则列索引后移一位
        if (!this.hasErrorRow && this.currentSheetNeedErrorColum) {
            return ++index;
        }
        return index;
    }
}
