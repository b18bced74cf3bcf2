/*
 * Event arguments passed after the import context is initialised. Through them a plugin can read
 * or change import settings: the order and exclusions for multi-entity saves, the repeat-data
 * check switch, standard-expense handling, the submit operation, batched operation calls, custom
 * in-store parameters, sequential in-store and row statistics. Each value is stored exactly as
 * given to its setter.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化上下文后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterInitContextArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -7553277075949870043L;


    /**
     * 到库时查询多实体数据库与sheet顺序得映射
     */
    private List<String> multiEntityDbTranSeq;

    private Set<String> excludeMultiEntityDbTran;

    /**
     * A boxed Boolean, so null is a third state apart from false; callers that unbox it must check
     * for null first.
     */
    private Boolean disableRepeatDataValidator;

    /**
     * 记录创建标准费用标准,true分批调用标准费用op生成标准数据再调用保存OP
     */
    private Integer callopStandExpense;

    /**
     * 主实体中添加字段的uuid的 与fid的映射
     */
    private Map<String, String> entityIdToUniqueValMap;
    /**
     * 提交OP
     */
    private String submitOP;
    /**
     * 是否开启多次批量调用OP
     */
    private boolean enableBatchMultiCallOp;
    /**
     * 自定义入库时插件入参
     * 附件或者图片 不考虑支持自定义入库
     * 子分录不需要拼装入参，统一在主表上下文中
     */
    private CustomInstoreParam customInstoreParam;

    /**
     * 是否启用顺序入库
     */
    private boolean enableSequenceInstore;

    /**
     * 启用行数值统计
     */
    private boolean enableRowStatistics;


    /**
     * Only the context is passed on. Object fields start null and the boolean flags start false,
     * so batching, sequential in-store and row statistics stay off unless a setter turns them on.
     */
    public AfterInitContextArgs(ImportContext context) {
        super(context);
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        // Stores the given list reference, so later changes made to that list are seen through the
        // getter.
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    /**
     * Returns a boxed Integer, which is null when it was never set.
     */
    public  Integer getCallopStandExpense() {
        return callopStandExpense;
    }

    public void setCallopStandExpense(Integer callopStandExpense) {
        this.callopStandExpense = callopStandExpense;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }

    public Boolean getDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    public void setDisableRepeatDataValidator(Boolean disableRepeatDataValidator) {
        this.disableRepeatDataValidator = disableRepeatDataValidator;
    }

    /**
     * Exposed through a get-prefixed accessor rather than the is prefix used by the other boolean
     * flags here.
     */
    public boolean getEnableBatchMultiCallOp() {
        return enableBatchMultiCallOp;
    }

    public void setEnableBatchMultiCallOp(boolean enableBatchMultiCallOp) {
        this.enableBatchMultiCallOp = enableBatchMultiCallOp;
    }

    public CustomInstoreParam getCustomInstoreParam() {
        return customInstoreParam;
    }

    public void setCustomInstoreParam(CustomInstoreParam customInstoreParam) {
        this.customInstoreParam = customInstoreParam;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }

    public boolean isEnableRowStatistics() {
        return enableRowStatistics;
    }

    public void setEnableRowStatistics(boolean enableRowStatistics) {
        this.enableRowStatistics = enableRowStatistics;
    }
}
