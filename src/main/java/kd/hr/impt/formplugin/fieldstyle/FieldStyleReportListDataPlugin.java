/*
 * Report data plugin that previews the chosen fields as a two-row grid. query reads the "fields"
 * custom parameter, puts each field's key, name and content into arrays slotted by its 1-based
 * seq, and hands them to MyInput as the data source; it also loads any "fieldmerge" groups.
 * getColumns then builds a frozen header column followed by one column per field, with grouped
 * fields placed under a captioned column group. Both methods share the instance fields, so query
 * has to run before getColumns.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;

public class FieldStyleReportListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Field keys in seq order; set by query and read by getColumns.
     */
    private String[] fieldList;
    /**
     * Each key is the comma-joined field keys of a group and each value is the group caption, kept
     * in insertion order. When a query carries no fieldmerge, the previous contents remain.
     */
    private Map<String, String> mergeFieldList = new LinkedHashMap<>();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();

        // Each value is a JSON object with seq, fieldname and fieldcontent; the fields parameter
        // must be present.
        JSONObject fieldsJson = (JSONObject)customParam.get("fields");
        Object mergeFields = customParam.get("fieldmerge");
        if (mergeFields != null)
            mergeFieldList = JSONObject.parseObject(mergeFields.toString(), LinkedHashMap.class);

        fieldList = new String[fieldsJson.size()];
        Map.Entry<String, String>[] fieldMap = new Map.Entry[fieldsJson.size()];
        fieldsJson.entrySet().forEach(entry -> {
            JSONObject v = (JSONObject)entry.getValue();
            // seq must be unique and run from 1 to the field count, since it picks the array slot;
            // for example {a:{seq:2}, b:{seq:1}} gives fieldList [b, a].
            fieldList[v.getIntValue("seq") - 1] =
                entry.getKey();

            fieldMap[v.getIntValue("seq") - 1] = Maps.immutableEntry(
                v.getString("fieldname"), v.getString("fieldcontent"));// 字段标识，字段显示内容

        });

        Algo algo = Algo.create("FieldStyleReportListDataPlugin_query()");
        return algo.createDataSet(new Input[] {new MyInput(fieldMap, fieldList)});
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // 首列为表头列
        ReportColumn firstReportColumn = new ReportColumn();
        firstReportColumn.setCaption(new LocaleString(""));
        firstReportColumn.setFieldKey("header");
        firstReportColumn.setFieldType("text");
        firstReportColumn.setFreeze(true);
        firstReportColumn.setWidth(new LocaleString("80px"));
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setBackColor("#E5E5E5");
        columnStyle.setTextAlign("center");
        columnStyle.setFontSize(14);
        columnStyle.setForeColor("#212121");
        firstReportColumn.setStyle(columnStyle);
        columns.add(firstReportColumn);

        Set<String> addedField = new HashSet<>();
        // Example: fieldList [a, b, c] with mergeFieldList {"b,c":"Name"} gives header, a, then a
        // group captioned Name holding b and c; c is by then in addedField and is skipped.
        for (String fieldKey : fieldList) {
            if (!addedField.contains(fieldKey)) {
                Optional<Map.Entry<String, String>> any =
                    mergeFieldList.entrySet().stream().filter(ob -> ob.getKey().split(",")[0].equals(fieldKey)).findAny();
                if (!any.isPresent()) {
                    ReportColumn reportColumn = new ReportColumn();
                    reportColumn.setCaption(new LocaleString("≡"));
                    reportColumn.setFieldKey(fieldKey);
                    reportColumn.setFieldType("text");
                    // A lone ungrouped field gets a 310px width; otherwise no width is set.
                    if (fieldList.length == 1)
                        reportColumn.setWidth(new LocaleString("310px"));
                    columns.add(reportColumn);
                    addedField.add(fieldKey);
                } else {
                    Map.Entry<String, String> entry = any.get();
                    String[] mergeFields = entry.getKey().split(",");
                    ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
                    reportColumnGroup.setCaption(new LocaleString(entry.getValue()));
                    for (String mergeField : mergeFields) {
                        ReportColumn reportColumn = new ReportColumn();
                        reportColumn.setCaption(new LocaleString("≡"));
                        reportColumn.setFieldKey(mergeField);
                        reportColumn.setFieldType("text");
                        reportColumnGroup.getChildren().add(reportColumn);
                        // Marking every member as added keeps the later members from also
                        // appearing as standalone columns.
                        addedField.add(mergeField);
                    }
                    columns.add(reportColumnGroup);
                }
            }
        }

        return columns;
    }
}
