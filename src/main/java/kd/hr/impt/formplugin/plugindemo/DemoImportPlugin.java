/*
 * Customizes the import of kdtest_00042sample. The template gets a controlFlag column, which
 * template validation then skips along with cusfield, and custom validators are registered.
 * Further methods copy the parsed agenumber text into an integer age field, fill largetextfield
 * with the extension parameter, and narrow entity lookups by age.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.formplugin.sittest.ControlCusFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.ControlFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.DoubleMustInputValidateHandler;

public class DemoImportPlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * Every hook below acts only on this entity's data and header blocks.
     */
    private static final String ENTITY_NAME = "kdtest_00042sample";

    public static final String ENTITY_FIELD = "textfield";

    public static final String CUS_FIELD = "cusfield";

    public static final String CONTROL_FLAG = "controlFlag";

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        //开发者自定义导入模板字段
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        headerWriterFormats.forEach(x -> {
            if (!ENTITY_NAME.equals(x.getEnityName())) {
                return;
            }
            x.getFields().add(CONTROL_FLAG);
            if (CollectionUtils.isNotEmpty(x.getNext())) {
                // Later blocks start two columns further on; for example, a block at column 5
                // moves to 7.
                x.getNext().forEach(n -> n.setStartColNumber(n.getStartColNumber() + 2));
            }
        });
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        //开始导入后模板选择并且选择导入全部字段后模板校验需要忽略的部分字段,这样才能加上自定义字段
        Map<String, List<String>> ignoreValidateMap = new HashMap<>();
        List<String> list = new LinkedList<>();
        list.add(CONTROL_FLAG);
        list.add(CUS_FIELD);
        ignoreValidateMap.put(ENTITY_NAME, list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    public void afterParseData(AfterParseBillDataEventArgs args) {
        //数据解析后，年龄转成int
        JSONObject obj = args.getData().getData();
        if (obj != null) {
            // agenumber is read as any JSON value and turned into text first, so "25" and 25 both
            // give 25. A missing value becomes "null", which, like any non-integer text, throws
            // NumberFormatException.
            int age = Integer.parseInt(String.valueOf(obj.getJSONObject(ENTITY_NAME).get("agenumber")));
            obj.getJSONObject(ENTITY_NAME).put("age", age);
        }
    }

    public void beforeValidateModel(BeforeValidateEventArgs args) {
        //用扩展参数填充大文本字段
        String userContent = args.getExtParams();
        args.getBillDatas().forEach(data -> {
            // A null or empty extension parameter leaves largetextfield untouched; otherwise every
            // bill in the batch gets the same text.
            if (!HRStringUtils.isEmpty(userContent)) {
                data.getData().getJSONObject(ENTITY_NAME).put("largetextfield", userContent);
            }
        });
    }

    /**
     * Makes the same three registrations as DemoImportIgnoreFieldPlugin: two CUSTOM_VALIDATOR
     * handlers, then one must-fill handler.
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        //改写必填校验器，不为控制字段、自定义控制字段‘当的时候’后的字段做必填校验
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlFieldMustInputValidatorHandler());

        //改写自定义校验器
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlCusFieldMustInputValidatorHandler());

        //改写必填校验器
        args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new DoubleMustInputValidateHandler());

    }

    /**
     * 校验字段A
     *
     * @param dataList  明细数据
     * @param importLog 日志对象
     */
    private List<ImportBillData> validateColumnA(List<ImportBillData> dataList, ImportLog importLog) {

        return null;
    }

    //根据agenumber的值确定数据的唯一性
    public void doDataUnique(BeforeLoadEntityEventArgs args) {
        //加载模型实体信息,这里增加自定义条件
        List<ImportBillData> billDataList = args.getBillDatas();
        List<QFilter> qFilterList = args.getqFilters();
        // Filters and bills are paired by index, so null lists or lists of different length skip
        // the extra conditions entirely.
        if (billDataList == null || qFilterList == null || billDataList.size() != qFilterList.size()) {
            return;
        }
        for (int i = 0; i < qFilterList.size(); i++) {
            QFilter qFilter = qFilterList.get(i);
            ImportBillData billData = billDataList.get(i);
            // Compares age with the raw agenumber JSON value, not with the integer age that
            // afterParseData writes.
            qFilter.and(new QFilter("age", "=", billData.getData().getJSONObject(ENTITY_NAME).get("agenumber")));
        }
    }


    public void beforeDispatchData(AfterValidateEventArgs args) {
        //读取扩展参数
        args.getExtParams();
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
