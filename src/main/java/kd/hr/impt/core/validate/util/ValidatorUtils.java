/*
 * Converts and checks imported cell text against entity field types. The constructor builds an
 * ordered map from type tests to converters. formatValidate uses the first converter whose test
 * matches, then either replaces the JSON value with the converted object or records the raw text
 * as an error. Converters signal a bad value by throwing the shared checkFailComException. Static
 * helpers check email and telephone formats. getControlsFromContains walks a form's control tree
 * to collect telephone and email keys, date and time range pairs, and the masks that later reach
 * formatValidate as marksMap.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.i18n.api.telephone.TelephoneService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ThreeFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 模板校验辅助类
 */
public class ValidatorUtils {
	private final static Log LOGGER = LogFactory.getLog(ValidatorUtils.class);

	private final static Pattern emailPattern = Pattern
			.compile("^[a-zA-Z0-9_+-]+(\\.[a-zA-Z0-9_+-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");

	private final static Pattern emailPatternCN = Pattern.compile(
			"^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+$");

	/**
	 * The whole string must be digits starting with 1 to 9, so "", "0", "007" and "-5" all fail.
	 */
	private final static Pattern integerPattern = Pattern.compile("[1-9]+[0-9]*");

	public static boolean isInteger(String str) {
		return integerPattern.matcher(str).matches();
	}

	/**
	 * One reused instance serves as the failure signal; formatValidate catches any
	 * RuntimeException from a converter as a format error.
	 */
	private final RuntimeException checkFailComException;

	/**
	 * Integer-only parsing stops at the decimal point, so "12.9" yields 12.
	 */
	private DecimalFormat longFormat;

	private DecimalFormat bigDecimalFormat;

	/**
	 * Insertion order matters because formatValidate stops at the first matching test; the
	 * DateTimeProp entry also handles DateProp inside its converter.
	 */
	private Map<Function<IDataEntityProperty, Boolean>, ThreeFunction<String, String, IDataEntityProperty, Object>> instanceofMap;

	public ValidatorUtils() {
		instanceofMap = Maps.newLinkedHashMapWithExpectedSize(16);
		checkFailComException = new RuntimeException();
		longFormat = new DecimalFormat();
		longFormat.setParseIntegerOnly(true);

		bigDecimalFormat = new DecimalFormat();
		bigDecimalFormat.setParseBigDecimal(true);

		// HIESUtil decides which texts count as true or false; any other text fails.
		instanceofMap.put(prop -> prop instanceof BooleanProp, (value, dataFormat, prop) -> {
			if (HIESUtil.getBoolMap(String.valueOf(value))) {
				return Boolean.TRUE;
			}
			if (HIESUtil.getBooleanOfFalse(String.valueOf(value))) {
				return Boolean.FALSE;
			}
			throw checkFailComException;
		});
		instanceofMap.put(prop -> prop instanceof LongProp, (value, dataFormat, prop) -> parseLong(value, dataFormat));

		instanceofMap.put(prop -> prop instanceof BigIntProp, (value, dataFormat, prop) -> parseLong(value, dataFormat));

		instanceofMap.put(prop -> prop instanceof IntegerProp,
				(value, dataFormat, prop) -> parseLong(value, dataFormat));

		instanceofMap.put(prop -> prop instanceof DecimalProp,
				(value, dataFormat, prop) -> parseBigDecimal(value, dataFormat));

		instanceofMap.put(prop -> prop instanceof DateTimeProp, (value, dataFormat, prop) -> {
			if (prop instanceof DateProp) {
				try {
					// For a year-only mask the value must be at most four characters and match
					// integerPattern; "12345" and "0" fail.
					if (DatePattern.YYYY.getValue().equalsIgnoreCase(dataFormat)) {
						if (value.length() > 4 || !isInteger(value)) {
							throw checkFailComException;
						}
						return new java.sql.Timestamp(DateUtils.parseDate(value, DatePattern.YYYY).getTime());
					} else if (DatePattern.YYYY_MM.getValue().equalsIgnoreCase(dataFormat)) {
						// For a year-month mask, text longer than eight characters fails before
						// parsing.
						if (value.length() > 8) {
							throw checkFailComException;
						}
						return new java.sql.Timestamp(DateUtils.parseDate2YYYYMM(value).getTime());
					} else {
						return new java.sql.Timestamp(DateUtils.parseDate(value).getTime());
					}
				} catch (ParseException ex) {
					throw checkFailComException;
				}
			} else {
				try {
					return new java.sql.Timestamp(DateUtils.parseDateTime(value).getTime());
				} catch (ParseException ex) {
					throw checkFailComException;
				}
			}
		});
		// A blank mask falls back to HH:mm:ss. The parsed Date is turned into a local time in the
		// system zone, so "08:30:00" gives 08:30.
		instanceofMap.put(prop -> prop instanceof TimeProp, (value, dataFormat, prop) -> {
			try {
				dataFormat = StringUtils.isBlank(dataFormat) ? "HH:mm:ss" : dataFormat;
				return new SimpleDateFormat(dataFormat).parse(value).toInstant().atZone(ZoneId.systemDefault())
						.toLocalTime();
			} catch (ParseException parseException) {
				throw checkFailComException;
			}
		});
	}

	/**
	 * Commas are removed before the check, so "1,234.50" becomes "1234.50" and parses to
	 * BigDecimal 1234.50; non-numeric text such as "abc" fails.
	 */
	private Number parseBigDecimal(String val, String dataFormat) {
		if (StringUtils.isBlank(dataFormat)) {
			dataFormat = "#,##0.00";
		}
		val = val.replace(",", "");
		if (!NumberUtils.isCreatable(val)) {
			throw checkFailComException;
		}
		try {
			return bigDecimalFormat.parse(val);
		} catch (Exception ex) {
			throw checkFailComException;
		}
	}

	/**
	 * "1,234" becomes 1234, while "12.9" passes isCreatable and parses as 12.
	 */
	private Number parseLong(String val, String dataFormat) {
		if (StringUtils.isBlank(dataFormat)) {
			dataFormat = "#,##0";
		}
		val = val.replace(",", "");
		if (!NumberUtils.isCreatable(val)) {
			throw checkFailComException;
		}
		try {
			return longFormat.parse(val);
		} catch (Exception ex) {
			throw checkFailComException;
		}
	}

	public void formatValidate(JSONObject data, List<String> errCollect, IDataEntityProperty property,
			Map<String, String> marksMap) {
		// A missing or null value is left for other checks and raises no error.
		if (data.get(property.getName()) == null) {
			return;
		}
		for (Map.Entry<Function<IDataEntityProperty, Boolean>, ThreeFunction<String, String, IDataEntityProperty, Object>> entry : instanceofMap
				.entrySet()) {
			if (!entry.getKey().apply(property)) {
				continue;
			}
			try {
				// The control's mask from marksMap is passed to the converter as dataFormat; if it
				// is blank, a default mask for date, datetime or time is used.
				String mark = marksMap.get(property.getName());
				if (StringUtils.isBlank(mark)) {
					if (property instanceof DateProp) {
						mark = ExcelStyleUtil.getDefaultMask("date");
					} else if (property instanceof DateTimeProp) {
						mark = ExcelStyleUtil.getDefaultMask("datetime");
					} else if (property instanceof TimeProp) {
						mark = ExcelStyleUtil.getDefaultMask("time");
					}
				}
				data.put(property.getName(),
						entry.getValue().apply(data.getString(property.getName()), mark, property));
			} catch (RuntimeException runtimeException) {
				// On failure the raw text is collected and the JSON value stays unchanged; only
				// the first matching converter ever runs.
				errCollect.add(data.getString(property.getName()));
			}
			break;
		}
	}

	public static void checkEmailFormat(String emailNumber, List<String> errEmailCollect) {
		if (!emailPattern.matcher(emailNumber).matches() && !emailPatternCN.matcher(emailNumber).matches()) {
			errEmailCollect.add(emailNumber);
		}
	}

	/**
	 * 校验固话/手机/传真号码
	 *
	 * @param telephone
	 * @param errTelephoneCollect
	 * @param getCountryToAreaCode 根据国例缩写获取区号的Map
	 */
	public static void checkTelFormat(String telephone, List<String> errTelephoneCollect,
			Map<String, String> getCountryToAreaCode) {

		// 用'-'作为区号和电话的分隔符
		String areaCode;
		String telephoneStr;
		// "CN-12345" looks up area code by the key "CN" and checks "12345"; anything after a
		// second "-" is ignored. Without "-", the request locale's country is used, and an unknown
		// key yields a null area code.
		if (telephone.contains("-") && telephone.split("-").length > 1) {
			String[] telephoneArray = telephone.split("-");
			areaCode = getCountryToAreaCode.get(telephoneArray[0]);
			telephoneStr = telephoneArray[1];
		} else {
			areaCode = getCountryToAreaCode.get(RequestContext.get().getLang().getLocale().getCountry());
			telephoneStr = telephone;
		}

		TelephoneService service = (TelephoneService) ServiceFactory.getService(TelephoneService.class);
		Map<String, String> result = service.verifyTelephoneNumberFormat(telephoneStr,
				new String[] { areaCode });

		// A failed check adds the quoted input followed by the service message with its full-width
		// period removed.
		if (!Boolean.parseBoolean(result.get("code"))) {
			errTelephoneCollect.add(
					"\"" + telephone + "\"" + result.get("message").replace("。", ""));
		}
	}

	/**
	 * 获取所有日期，固话校验的控件
	 *
	 * @param contains
	 * @param allDateRangeControls
	 * @param allTimeRangeControls
	 */
	public static void getControlsFromContains(List<Control> contains, List<String> allTelephoneControls,
			List<String> allEmailControls, Map<String, String> allDateRangeControls,
			Map<String, String> allTimeRangeControls, Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks) {
		// Range editors are tested before the single date and time editors. Containers are
		// searched recursively with the same output collections, so nested fields add to the same
		// lists and maps.
		for (Control control : contains) {
			if (control instanceof TelephoneEdit) {
				allTelephoneControls.add(control.getKey());
			} else if (control instanceof EmailEdit) {
				allEmailControls.add(control.getKey());
			} else if (control instanceof DateRangeEdit) {
				allDateRangeControls.put(((DateRangeEdit) control).getStartDateFieldKey(),
						((DateRangeEdit) control).getEndDateFieldKey());
				String mask = ExcelStyleUtil.getMask(fieldApMap, ((DateRangeEdit) control).getProperty());
				// A date or time range stores one mask under both its start and end keys.
				marks.put(((DateRangeEdit) control).getStartDateFieldKey(), mask);
				marks.put(((DateRangeEdit) control).getEndDateFieldKey(), mask);
			} else if (control instanceof TimeRangeEdit) {
				allTimeRangeControls.put(((TimeRangeEdit) control).getStartDateFieldKey(),
						((TimeRangeEdit) control).getEndDateFieldKey());
				String timeMask = ExcelStyleUtil.getMask(fieldApMap, ((TimeRangeEdit) control).getProperty());
				marks.put(((TimeRangeEdit) control).getStartDateFieldKey(), timeMask);
				marks.put(((TimeRangeEdit) control).getEndDateFieldKey(), timeMask);
			} else if (control instanceof DateEdit) {
				marks.put(control.getKey(),
						ExcelStyleUtil.getMask(fieldApMap, ((DateEdit) control).getProperty()));
			} else if (control instanceof DateTimeEdit) {
				marks.put(control.getKey(),
						ExcelStyleUtil.getMask(fieldApMap, ((DateTimeEdit) control).getProperty()));
			} else if (control instanceof TimeEdit) {
				marks.put(control.getKey(),
						ExcelStyleUtil.getMask(fieldApMap, ((TimeEdit) control).getProperty()));
			} else if (control instanceof Container) {
				getControlsFromContains(((Container) control).getItems(), allTelephoneControls, allEmailControls,
						allDateRangeControls, allTimeRangeControls, fieldApMap, marks);
			}
		}
	}
}
