/*
 * Customizes the import of jnc_course across several events. It adds a controlFlag column to the
 * template and has template validation skip controlFlag and cusfield. It appends "_777" to the
 * number after parsing and again before validation, registers custom validators, and turns off the
 * repeated-data check. beforeQueryRefBd rewrites the first iscurrentversion condition and records
 * this in hasHis; afterQueryRefBd reads hasHis to reduce the result to one record, so it relies on
 * beforeQueryRefBd having run first on the same instance.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.formplugin.sittest.ControlCusFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.ControlFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.DoubleMustInputValidateHandler;

public class DemoImportIgnoreFieldPlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * Set by beforeQueryRefBd when an iscurrentversion condition is rewritten, and read by
     * afterQueryRefBd. It is reset at the start of each beforeQueryRefBd call.
     */
    private boolean hasHis = false;

    /**
     * Entity name and field names shared with DemoDynamicLoadPlugin, which holds the same values.
     */
    public static final String ENTITY_NAME = "jnc_course";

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
            // Only jnc_course header blocks get the extra column; the return above leaves every
            // other block unchanged.
            x.getFields().add(CONTROL_FLAG);
            if (CollectionUtils.isNotEmpty(x.getNext())) {
                // Each following block starts two columns later; for example, a block at column 10
                // moves to 12.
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
        ignoreValidateMap.put(ENTITY_NAME,list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        //数据解析后，修改编号加_777
        JSONObject obj = args.getData().getData();
        // A null data object is skipped, but a missing jnc_course object inside it throws. A null
        // number becomes "null_777", because string concatenation turns null into text.
        if (obj != null) {
            String number = obj.getJSONObject(ENTITY_NAME).getString("number");
            obj.getJSONObject(ENTITY_NAME).put("number", number + "_777");
        }
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        //数据校验之前，修改编号加_777
        args.getBillDatas().forEach(data -> {
            // Runs over every bill in the batch with no null check. If a bill passes through both
            // hooks, number A01 ends up as A01_777_777.
            JSONObject obj = data.getData();
            String number = obj.getJSONObject(ENTITY_NAME).getString("number");
            obj.getJSONObject(ENTITY_NAME).put("number", number + "_777");
        });
    }

    /**
     * Two handlers are registered under CUSTOM_VALIDATOR and one under MUST_FILL_IN_VALIDATOR; how
     * a repeated key is combined is up to setValidator.
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        //改写必填校验器，不为控制字段、自定义控制字段'当的时候'后的字段做必填校验
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlFieldMustInputValidatorHandler());
        //改写自定义校验器
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlCusFieldMustInputValidatorHandler());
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
        // Filters and bills are paired by index, so nothing is added unless both lists exist and
        // have the same length.
        if (billDataList == null || qFilterList == null || billDataList.size() != qFilterList.size()) {
            return;
        }
        for (int i = 0; i < qFilterList.size(); i++) {
            QFilter qFilter = qFilterList.get(i);
            ImportBillData billData = billDataList.get(i);
            // Narrows each bill's lookup with age equal to that bill's raw agenumber value; for
            // example, agenumber 30 adds the condition age = 30.
            qFilter.and(new QFilter("age", "=", billData.getData().getJSONObject(ENTITY_NAME).get("agenumber")));
        }
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        //将第一个iscurrentversion条件改为恒真条件，以便查到历史版本
        hasHis = false;
        QFilter[] filters = args.getFilters();
        // Null or empty filters leave hasHis false, so afterQueryRefBd keeps the result as
        // returned.
        if (ArrayUtils.isEmpty(filters)) {
            return;
        }
        // The label lets a match inside a nested filter also end the outer loop, so only the first
        // iscurrentversion condition, top-level or nested, is rewritten.
        outer:
        for (QFilter filter : filters) {
            if ("iscurrentversion".equals(filter.getProperty())) {
                //存在直接修改
                filter.__setProperty("1");
                // With property "1" and value 1, the existing operator compares the constant with
                // itself, so the version condition no longer limits rows and historical versions
                // come back too.
                filter.__setValue(1);
                hasHis = true;
                break;
            }
            //嵌套条件
            List<QFilter.QFilterNest> nests = filter.getNests(false);
            // Only nests one level below each top-level filter are searched.
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter1 = nest.getFilter();
                if ("iscurrentversion".equals(filter1.getProperty())) {
                    filter1.__setProperty("1");
                    filter1.__setValue(1);
                    hasHis = true;
                    break outer;
                }
            }
        }
        // The conditions were changed in place, and the same array is handed back to the args.
        args.setFilters(filters);
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // Without a rewritten condition, the query result stays exactly as returned.
        if (!hasHis) {
            return;
        }
        DynamicObject[] datas = args.getDatas();
        if (ArrayUtils.isEmpty(datas)) {
            return;
        }
        //按编号和名称去重后只保留第一条
        List<DynamicObject> collect = Arrays.stream(datas).collect(Collectors.collectingAndThen
                (Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(item -> item.getString("number") + ";" + item.getString("name")))), ArrayList::new));
        // The TreeSet keeps the first record for each "number;name" key and sorts by that key, and
        // only the smallest key survives; for example, (B01,x), (A01,y), (A01,y) give A01;y and
        // B01;x, and the result is the single A01;y record.
        DynamicObject[] dynamicObjects = {collect.get(0)};
        args.setDatas(dynamicObjects);
    }

    public void beforeDispatchData(AfterValidateEventArgs args) {
        //读取扩展参数
        args.getExtParams();
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    /**
     * Disables the check for repeated data for the whole import.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        //关闭导入重复数据校验
        args.setDisableRepeatDataValidator(true);
    }
}
