/*
 * Validation handler registered with the AFTER validator role. For each data entry of each bill,
 * it reads end and start, and tests start for blankness only when end is present. Each bill is
 * processed inside its own try block, so an error in one bill is logged and the loop moves on to
 * the next bill.
 */
package kd.hr.impt.formplugin.sittest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class DoubleMustInputValidateHandler extends AbstractValidateHandler {

	private static final Log log = LogFactory.getLog(DoubleMustInputValidateHandler.class);

	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.AFTER;
	}


	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
		if (CollectionUtils.isEmpty(billDataList)) {
			return;
		}
		for (ImportBillData billData : billDataList) {
			try {
				billData.getData().forEach((key,value) -> {

					String endValue = ((JSONObject) value).getString("end");
					if (StringUtils.isBlank(endValue)) {
						// Returning from the lambda skips only this entry; forEach goes on with
						// the next one.
						return;
					}
					String startValue = ((JSONObject) value).getString("start");
					if (StringUtils.isBlank(startValue)) {

					}
				});
			} catch (Throwable throwable) {
				log.error(throwable);
			}
		}
	}

}
