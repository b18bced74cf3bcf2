/*
 * Collects merged-cell ranges during a SAX pass over sheet XML: each mergeCell element's ref
 * attribute is added to a list kept per current sheet name in the inherited merge-cell map, and
 * the closing mergeCells element raises an exception that stops the parse there. Text, row and
 * document-end callbacks are left empty because only the merge ranges are wanted.
 */
package kd.hr.impt.core.end;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.core.parse.SheetHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 读取导入文件中的合并单元格信息,sax方式目的和"Reporter"一样，取额外关心的标记
 *
 */
@ExcludeFromJacocoGeneratedReport
public class MergeCellReadSheetHandler extends SheetHandler {

    public MergeCellReadSheetHandler() {
        super();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("mergeCell".equalsIgnoreCase(qName)) {
            // getOrDefault followed by put stores a fresh list the first time a sheet name
            // appears; for later mergeCell elements of the same sheet it puts back the same list
            // the ref was just added to.
            List<String> orDefault = getMergeCellList().getOrDefault(getCurrentSheetName(), new ArrayList<>());
            orDefault.add(attributes.getValue("ref"));
            getMergeCellList().put(getCurrentSheetName(), orDefault);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // 合并单元格读取完毕后抛异常中止解析
        if ("mergeCells".equalsIgnoreCase(qName)) {
            throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
        }
    }

    @Override
    public void handleRow(ParsedRow currentRow) {

    }

    @Override
    public void endDocument() throws SAXException {

    }
}
