package kd.hr.impt.core.validate;

import java.util.List;
import java.util.function.BiConsumer;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.dto.DataValidateParams;

/** A test's handler: hands on each batch's bills with the params that batch's built-in checks get. */
public class ParamsSeen extends InnerValidateHandler {

    /** One instance serves every batch, so the params are kept by the thread that validates the batch. */
    private final ThreadLocal<DataValidateParams> params = new ThreadLocal<>();

    private final BiConsumer<List<ImportBillData>, DataValidateParams> seen;

    public ParamsSeen(BiConsumer<List<ImportBillData>, DataValidateParams> seen) {
        this.seen = seen;
    }

    @Override
    public void setCustomParams(DataValidateParams customParams) {
        params.set(customParams);
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        seen.accept(billDataList, params.get());
    }
}
