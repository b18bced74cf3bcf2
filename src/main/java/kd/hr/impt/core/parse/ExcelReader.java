/*
 * Streams an xlsx file through SAX, giving a SheetHandler first the workbook-wide data and then
 * each sheet's XML in workbook order. readByWayType first sets the shared strings and styles. It
 * then collects all sheet names in a first pass, passes the effective names when an ImportStart is
 * present, and reads the active tab. Last, it parses every sheet together with its comments. The
 * mergeCell way skips the shared strings, styles, comments and active tab. A handler error with
 * code 908 ends only the current sheet; any other exception stops reading altogether.
 */
package kd.hr.impt.core.parse;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.core.init.ImportStart;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * sax方式读取xlsx，按工作簿中的顺序把每个sheet交给SheetHandler处理
 */
public class ExcelReader {

    private static final Log LOGGER = LogFactory.getLog(ExcelReader.class);

    /**
     * 只读取合并单元格信息
     */
    private static final String WAY_TYPE_MERGE_CELL = "mergeCell";

    private ImportStart importStart;

    public ExcelReader(ImportStart importStart) {
        this.importStart = importStart;
    }

    public void read(File file, SheetHandler sheetHandler) throws Exception {
        readByWayType(file, sheetHandler, null);
    }

    /**
     * @param wayType mergeCell时只需要sheet的结构，不加载共享字符串、样式、批注和活动sheet
     */
    public void readByWayType(File file, SheetHandler sheetHandler, String wayType) throws Exception {
        boolean onlyMergeCell = WAY_TYPE_MERGE_CELL.equals(wayType);
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            if (!onlyMergeCell) {
                sheetHandler.setSharedStringsTable((SharedStringsTable) reader.getSharedStringsTable());
                sheetHandler.setStylesTable(reader.getStylesTable());
            }
            List<String> allSheetNames = new ArrayList<>();
            // This first pass only collects names: each sheet stream is closed at once, and
            // getSheetName refers to the sheet just returned by next.
            XSSFReader.SheetIterator names = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (names.hasNext()) {
                names.next().close();
                allSheetNames.add(names.getSheetName());
            }
            sheetHandler.setAllSheetNames(allSheetNames);
            // With a null ImportStart, as in the tests, no effective sheet names are given to the
            // handler.
            if (importStart != null) {
                sheetHandler.setEffectSheetNames(importStart.getImportContext().getEffectSheetNames());
            }
            if (!onlyMergeCell) {
                readActiveTab(reader, sheetHandler);
            }
            // A second iterator is needed because the first one is used up.
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                try (InputStream sheetStream = sheets.next()) {
                    String sheetName = sheets.getSheetName();
                    // The current name is set before parsing, so the handler's callbacks for this
                    // sheet see it.
                    sheetHandler.setCurrentSheetName(sheetName);
                    CommentsTable comments = onlyMergeCell ? null : (CommentsTable) sheets.getSheetComments();
                    if (comments != null) {
                        sheetHandler.addSheetComments(sheetName, comments);
                    }
                    parse(sheetStream, sheetHandler);
                }
            }
        }
    }

    /**
     * workbook.xml中的workbookView交给handler，得到打开时显示的sheet
     */
    private void readActiveTab(XSSFReader reader, SheetHandler sheetHandler) throws Exception {
        // The handler's startElement is called here outside any sheet, so a row holder is set
        // first.
        sheetHandler.setRowHolder(new SheetHandler.ParsedRow());
        DefaultHandler workbookViewHandler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
                // Only workbookView elements are forwarded; the rest of workbook.xml is ignored.
                if ("workbookView".equals(qName)) {
                    sheetHandler.startElement(uri, localName, qName, attributes);
                }
            }
        };
        try (InputStream workbookStream = reader.getWorkbookData()) {
            XMLReader xmlReader = XMLHelper.newXMLReader();
            xmlReader.setContentHandler(workbookViewHandler);
            xmlReader.parse(new InputSource(workbookStream));
        }
    }

    /**
     * handler抛出908表示当前sheet不需要继续解析，继续下一个sheet
     */
    private void parse(InputStream sheetStream, SheetHandler sheetHandler) throws Exception {
        XMLReader xmlReader = XMLHelper.newXMLReader();
        xmlReader.setContentHandler(sheetHandler);
        try {
            xmlReader.parse(new InputSource(sheetStream));
        } catch (KDBizException e) {
            // Any other error code propagates, and the remaining sheets are not read.
            if (!"908".equals(e.getErrorCode().getCode())) {
                throw e;
            }
            LOGGER.info("ExcelReader_sheet_parse_terminal:" + sheetHandler.getCurrentSheetName());
        }
    }
}
