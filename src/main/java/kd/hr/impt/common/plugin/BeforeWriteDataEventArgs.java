/*
 * Carries what import plugins receive before the downloadable template Excel is written: each
 * field's fixed column index per root or sub-table entity, the per-sheet header cell data a plugin
 * can extend, and a sheet style. All three start null and are replaced or edited through the
 * getters and setters.
 */
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.business.excel.SheetStyle;
import kd.sdk.annotation.SdkPublic;

/**
 * @description  写入模板数据前事件参数
 */

@SdkPublic(scriptName = "写入模板数据前事件参数")
public class BeforeWriteDataEventArgs extends ImportBaseEventArgs {

    /**
     * 模板的根与子表字段index映射map
     * key- root:根, or 子表实体标识
     * value- 字段对应模板固定列中的index
     */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> entityFieldsIndex;

    /**
     * 模板数据默认只有字段的别名信息，在此可以对模板的标题信息等进行扩充。
     * <p>
     * key- sheet index
     * value-
     * List<Map<Integer, Map<String, Object>>> 为每行的信息
     * Map<Integer, Map<String, Object>> 为每行的单元格信息，最终在excel 中 一行header=一列
     * Map<String, Object> 为每个单元格的信息， 可支持字段列名(param_title 等)、 type、format等
     */
    private Map<String, List<Map<Integer, Map<String, Object>>>> data;

    /**
     * No default is given, so the style stays null unless a plugin or caller sets one.
     */
    private SheetStyle sheetStyle;

    public BeforeWriteDataEventArgs(String extParams) {
        super(extParams);
    }

    /**
     * LinkedHashMap keeps insertion order on both levels, so iterating entities and their fields
     * follows the order they were put in.
     */
    public LinkedHashMap<String, LinkedHashMap<String, Integer>> getEntityFieldsIndex() {
        return entityFieldsIndex;
    }

    public void setEntityFieldsIndex(LinkedHashMap<String, LinkedHashMap<String, Integer>> entityFieldsIndex) {
        this.entityFieldsIndex = entityFieldsIndex;
    }

    public Map<String, List<Map<Integer, Map<String, Object>>>> getData() {
        return data;
    }

    public void setData(Map<String, List<Map<Integer, Map<String, Object>>>> data) {
        this.data = data;
    }

    public SheetStyle getSheetStyle() {
        return sheetStyle;
    }

    public void setSheetStyle(SheetStyle sheetStyle) {
        this.sheetStyle = sheetStyle;
    }
}
