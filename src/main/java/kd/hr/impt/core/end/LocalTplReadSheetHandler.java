/*
 * Reads only the first rows of each sheet of a locally uploaded template to learn which entities
 * each sheet holds. The first cell of row 0 decides whether a sheet is the main template sheet, a
 * sheet of a listed entity, or one to ignore; the main sheet is read up to row 4, the others up to
 * row 3, and a row past that stops the parse with an exception. Results accumulate in
 * sheetEntityMap (sheet name to comma-joined entity numbers) and templateValidater (selected rows
 * per sheet), read through the getters after parsing.
 */
package kd.hr.impt.core.end;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.formplugin.DiaeDataDownPlugin;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 本地模板导入SAX方式读取各sheet页前几行，获取实体编码
 */
public class LocalTplReadSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(DiaeDataDownPlugin.class);
    private final String tplNumber;
    private final List<String> entityNumbers;
    /**
     * When true, every cell in the main sheet's second row that names a listed entity is mapped to
     * that sheet, not only the main entity.
     */
    private final boolean isMESS;
    /**
     * Rows kept per sheet in arrival order: rows 0 and 3 for entity sheets, rows 1 and 4 for the
     * main sheet.
     */
    private final MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();

    /**
     * 实体及sheet页映射，例如：<"tabPageAP","hrpi_peropbasic,bos_user">
     */
    private final Map<String, String> sheetEntityMap = new LinkedHashMap<>(3);
    private boolean isMainEntitySheet;
    /**
     * Reset to true on each sheet change and cleared when row 0 or the main entity check fails,
     * which makes handleRow ignore the sheet's remaining rows.
     */
    private boolean isEntitySheet = true;
    /**
     * Name of the sheet last seen, compared in handleRow to detect a sheet change.
     */
    private String curSheetName = "";
    private final List<String> errMsgs = new ArrayList<>(8);

    /**
     * entityNumbers must list the main entity first, since the main sheet's second row is compared
     * with its first element.
     */
    public LocalTplReadSheetHandler(String tplNumber, List<String> entityNumbers, boolean isMESS) {
        this.tplNumber = tplNumber;
        this.entityNumbers = entityNumbers;
        this.isMESS = isMESS;
    }

    // 只获取实体编码，仅解析部分结果
    private int onlyParserCount = 4;

    /**
     * 不跳过空行
     */
    @Override
    protected boolean isSkipEmptyRow() {
        // Empty rows still reach handleRow.
        return false;
    }

    /**
     * onlyParserCount bounds the parsed rows, 4 by default and 5 once the main sheet is found; any
     * element at or past that row throws a KDBizException with code 908, ending the SAX parse
     * early.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        int curRowNum = this.getRowHolder().getRowNum();
        if (curRowNum < onlyParserCount) {
            super.startElement(uri, localName, name, attributes);
        } else {
            throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
        }
    }

    @Override
    public void handleRow(ParsedRow row) {
        String currentSheetName = getCurrentSheetName();
        int currRowNum = row.getRowNum();
        // Rows past index 4 are ignored even if parsing went on.
        if (currRowNum > 4) {
            // 只读前5行
            return;
        }
        if (!currentSheetName.equals(curSheetName)) {// sheet切换了
            isEntitySheet = true;
            curSheetName = currentSheetName;
        }
        if (!isEntitySheet) {
            return;
        }
        // The split value of the first cell is matched first against the template number, then
        // against the listed entities.
        if (currRowNum == 0) {// 第一行
            String numberRow = row.get(0);
            String number = HIESUtil.getSplitValue(numberRow);
            if (tplNumber.equals(number)) {
                isEntitySheet = true;
                isMainEntitySheet = true;
                // The main sheet is read for five rows; entity sheets are read for four.
                onlyParserCount = 5;
            } else if (this.entityNumbers.contains(number)) {
                isEntitySheet = true;
                isMainEntitySheet = false;
                onlyParserCount = 4;
                // A sheet that already maps an entity gets the new one appended, as in
                // "hrpi_peropbasic,bos_user"; only the first entity's row 0 is kept for
                // validation.
                String entityNumbers = sheetEntityMap.get(currentSheetName);
                if (StringUtils.isBlank(entityNumbers)) {
                    sheetEntityMap.put(currentSheetName, number); //sheet与实体关系pair
                    templateValidater.add(currentSheetName, row.getData());// 映射第一行
                } else {// 同一Sheet页下定义了多个实体
                    sheetEntityMap.put(currentSheetName, entityNumbers + ',' + number);
                }
            } else {
                isEntitySheet = false;
            }
        } else if (currRowNum < onlyParserCount && currRowNum > 0) {
            // Only the main sheet's second row is checked: its first cell must name the first
            // listed entity, otherwise a warning is logged and the rest of the sheet is skipped.
            if (isMainEntitySheet && currRowNum == 1) {
                // 仅对主实体sheet页校验实体!
                String numberRow = row.get(0);
                String entityNumber = HIESUtil.getSplitValue(numberRow);
                if (!this.entityNumbers.get(0).equals(entityNumber)) {// 实体第一行录错，加载模板不正确
                    LOGGER.warn("系统检测到{}页第{}行的实体编码{}配置不正确，请检查上传文件。", currentSheetName, 2, entityNumber);
                    isEntitySheet = false;
                    return;
                }
                Map<Integer, String> data = row.getData();
                if (isMESS) {
                    // Returning inside the lambda skips only the current cell.
                    data.forEach((key, cellValue) -> {
                        String cellEntityNumber = HIESUtil.getSplitValue(cellValue);
                        if (!this.entityNumbers.contains(cellEntityNumber)) {
                            return;
                        }
                        String existingNumbers = sheetEntityMap.get(currentSheetName);
                        if (StringUtils.isBlank(existingNumbers)) {
                            sheetEntityMap.put(currentSheetName, cellEntityNumber); //sheet与实体关系pair
                        } else {// 同一Sheet页下定义了多个实体
                            sheetEntityMap.put(currentSheetName, existingNumbers + ',' + cellEntityNumber);
                        }
                    });
                } else {
                    sheetEntityMap.put(currentSheetName, entityNumber); //sheet与实体关系pair
                }
                templateValidater.add(currentSheetName, data);// 第二行的字段校验Key-Value对
            }
            // The last parsed row, index 4 on the main sheet or 3 on others, is also kept.
            if (currRowNum == onlyParserCount - 1) {// 最后一行
                templateValidater.add(currentSheetName, row.getData());// 最后行的字段校验Key-Value对
            }
        }
    }

    /**
     * End events past the row limit are not forwarded, matching startElement.
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (this.getRowHolder().getRowNum() < onlyParserCount) {
            super.endElement(uri, localName, name);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public MultiValueMap<String, Map<Integer, String>> getTemplateValidater() {
        return templateValidater;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }
}
