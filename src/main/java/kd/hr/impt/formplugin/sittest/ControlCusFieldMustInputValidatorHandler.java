/*
 * Validation handler registered with the BEFORE validator role. For every bill, it walks each data
 * entry, casts the value to a fastjson JSONObject, and for entries whose controlFlag is Y, tests
 * whether cusfield is blank.
 */
package kd.hr.impt.formplugin.sittest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ControlCusFieldMustInputValidatorHandler extends AbstractValidateHandler {

	private static final String entityName1 = "lc_importtest1";
	private static final String entityName2 = "lc_importtest2";

	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.BEFORE;
	}

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
		// Null or empty input returns at once without touching the import log.
		if (CollectionUtils.isEmpty(billDataList)) {
			return;
		}
		List<ImportBillData> parseArray = JSONObject.parseArray(JSONObject.toJSONString(billDataList), ImportBillData.class);

		for (ImportBillData billData : billDataList) {

			billData.getData().forEach((key,value) -> {

				// A value that is not a JSONObject throws ClassCastException out of validate.
				String controlFlag = ((JSONObject) value).getString("controlFlag");
				String cusField = ((JSONObject) value).getString("cusfield");

				// Putting the literal first makes a missing controlFlag count as not Y instead of
				// throwing.
				if ("Y".equals(controlFlag)) {
					if (StringUtils.isBlank(cusField)) {

					}
				}
			});
		}
	}
}
