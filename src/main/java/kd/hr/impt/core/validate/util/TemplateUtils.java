/*
 * Works out which import template an uploaded Excel file belongs to and checks the file's header
 * rows against it. A SAX sheet handler reads only the first 16 rows of each sheet. It takes the
 * template number from row 0 of the sheet where a template is first found, and keeps the header
 * rows of each sheet whose entity resolves in metadata. It also records row counts from each
 * sheet's dimension element. After reading, the temporary file is deleted and the captured state
 * is packed into a result map. TemplateValidator then validates the collected rows, and its
 * message goes in under "msg".
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.parse.ExcelReader;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.core.validate.TemplateValidator;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplateUtils {
	private static final Log LOGGER = LogFactory.getLog(TemplateUtils.class);

	/**
	 * 检查用户上传文件是否为平台导入模板
	 * 
	 * @param localPath
	 *            文件路径
	 * @param pageMainEntityNum
	 *            发起导入模型实体
	 * @return 结果
	 */
	public static Map<String, Object> checkTemplate(String localPath, String pageMainEntityNum, String importPlugin,
			String extParam) throws Exception {
		final File file = new File(localPath);
		// Single-element arrays let the anonymous handler write results that this method reads
		// after parsing, since captured locals must be effectively final.
		final int[] totalRow = { 0 };

		final Map<String, Integer> sheetRowCountMap = Maps.newHashMapWithExpectedSize(3);
		final Map<String, String> sheetEntityMap = Maps.newHashMapWithExpectedSize(3);

		// Maps each effective sheet name to its raw header rows (rows 1 to 15) in read order, plus
		// one extra column-count entry after row 5.
		final MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();
		final List<String> effectSheetNamesSetTemp = new ArrayList<>(6);
		final String[] templateNumber = { "" };
		final String[] firstSheetName = { "" };
		final DynamicObject[] tplDys = { null };
		final List<HRImportPlugin>[] templatePlugins = new List[] { new LinkedList<>() };
		try {
			SheetHandler sheetHandler = new SheetHandler() {
				private Pattern UpperCacePattern = Pattern.compile("[A-Z]");
				private Pattern IntPattern = Pattern.compile("[0-9]");
				private int colCount = 0;
				// Rows 0 to 15 are parsed; the first element seen at row 16 or later throws the
				// termination error below.
				private int onlyParserCount = 16;

				protected boolean isSkipEmptyRow() {
					return false;
				}

				public void startElement(String uri, String localName, String name, Attributes attributes)
						throws SAXException {
					int curRowNum = getRowHolder().getRowNum();

					if (curRowNum < this.onlyParserCount) {
						super.startElement(uri, localName, name, attributes);

						if ("dimension".equals(name)) {
							String refdata = attributes.getValue("ref");
							// Example: ref "A1:AB120" gives "AB120". Removing capitals leaves 120
							// rows, so 115 data rows are stored after the five header rows and 120
							// is added to totalRow. Removing digits leaves "AB", which
							// excelNum2Digit turns into the column count.
							String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
							int sheetCountRow = Integer
									.parseInt(this.UpperCacePattern.matcher(rowCountStr).replaceAll(""));

							sheetRowCountMap.put(getCurrentSheetName(), sheetCountRow - 5);
							int[] totalRowHolder = totalRow;
							totalRowHolder[0] += sheetCountRow;

							this.colCount = HIESUtil.excelNum2Digit(this.IntPattern.matcher(rowCountStr).replaceAll(""));
						}
					} else {
						// Records the sheet where parsing was cut off, but only if no template
						// sheet has been recorded yet.
						if (StringUtils.isEmpty(firstSheetName[0])) {
							firstSheetName[0] = getCurrentSheetName();
						}
						throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
					}
				}

				public void handleRow(SheetHandler.ParsedRow row) {
					String currentSheetName = getCurrentSheetName();
					int currRowNum = row.getRowNum();

					// Sheets after the template sheet have no template-number row, so their row 0
					// is treated as the entity row 1.
					if (!currentSheetName.equalsIgnoreCase(firstSheetName[0]) && tplDys[0] != null) {
						currRowNum += 1;
					}

					if (currRowNum == 0) {
						templateNumber[0] = HIESUtil.getSplitValue(row.getData());
						if (tplDys[0] == null) {
							DynamicObject[] byNumber = TemplateConfService.getTplByNumber(templateNumber[0]);
							// A duplicated number is an error. No match clears firstSheetName, so
							// row 0 of the next sheet is tried again unshifted.
							if (byNumber != null && byNumber.length > 1) {
								throw new KDBizException(
										new ErrorCode("999",
												ResManager.loadKDString("存在重复编码的模板，请修改。", "TemplateUtils_0",
														"hrmp-hies-import")),
										new Object[0]);
							}
							if ((byNumber != null) && (byNumber.length == 1)) {
								tplDys[0] = byNumber[0];
								firstSheetName[0] = currentSheetName;
								templatePlugins[0] = TemplateUtils.loadUserPlugin(tplDys[0], importPlugin, extParam);
							} else {
								firstSheetName[0] = "";
							}
						}

					} else if ((currRowNum < this.onlyParserCount) && (currRowNum > 0)) {
						// Header rows are ignored until a template has been found.
						if (tplDys[0] == null) {
							return;
						}

						// Row 1 names the entity in column 0, or in column 1 if column 0 is blank.
						// The sheet counts as effective only if metadata resolves it. Lookup
						// failures are only logged, but the name is still appended,
						// comma-separated, to sheetEntityMap.
						if (currRowNum == 1) {
							boolean emptyColum = StringUtils
									.isEmpty(HIESUtil.getSplitValue(row.get(Integer.valueOf(0))));
							String numberRow = emptyColum ? row.get(Integer.valueOf(1)) : row.get(Integer.valueOf(0));
							String entityName = HIESUtil.getSplitValue(numberRow);
							try {
								MetadataServiceHelper.getDataEntityType(entityName);
								effectSheetNamesSetTemp.add(currentSheetName);
							} catch (Throwable e) {
								TemplateUtils.LOGGER.warn(e.getMessage());
							}
							String entityNames = sheetEntityMap.get(currentSheetName);
							if (StringUtils.isBlank(entityNames)) {
								sheetEntityMap.put(currentSheetName, entityName);
							} else {
								sheetEntityMap.put(currentSheetName, entityNames + ',' + entityName);
							}
						}
						if (!effectSheetNamesSetTemp.contains(currentSheetName)) {
							return;
						}
						templateValidater.add(currentSheetName, row.getData());
						// Example: the list for a sheet holds rows 1 to 5, then {0: colCount},
						// then rows 6 to 15.
						if (currRowNum == 5) {
							Map<Integer, String> map = new HashMap<>();
							map.put(Integer.valueOf(0), String.valueOf(this.colCount));
							templateValidater.add(currentSheetName, map);
						}
					}
				}

				public void endElement(String uri, String localName, String name) throws SAXException {
					if (getRowHolder().getRowNum() < this.onlyParserCount) {
						super.endElement(uri, localName, name);
					}
				}
			};
			new ExcelReader(null).read(file, sheetHandler);
		} catch (Throwable throwable) {
			LOGGER.error("TemplateUtils_checkTemplate", throwable);
			// Encrypted or OLE2 files become error 909; any other throwable is rethrown after
			// logging.
			if (throwable instanceof OLE2NotOfficeXmlFileException) {
				throw new KDBizException(new ErrorCode("909",
						ResManager.loadKDString("无法上传可能被加密的文件，请检查。", "TemplateUtils_2", "hrmp-hies-import")), new Object[0]);
			}

			throw throwable;
		} finally {
			// The temporary file is deleted on every outcome, and a deletion failure is only
			// logged.
			try {
				ImportFileUtil.deleteLocalTempFile(localPath);
			} catch (Throwable e) {
				LOGGER.error(e);
			}
		}

		Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
		// Template keys are added only when a template was found. totalrow subtracts 5 once in
		// total, not per sheet: sheets of 120 and 50 rows give 165, while sheetRowCountMap holds
		// 115 and 45.
		if (tplDys[0] != null) {
			boolean needRelationInStore = HIESUtil.needRelationInStoreForMEMS(tplDys[0]);
			String importtype = tplDys[0].getString("importtype");
			map.put("needRelationInStore", String.valueOf(needRelationInStore));
			map.put("sheetEntityMap", JSONObject.toJSONString(sheetEntityMap));
			map.put("sheetRowCountMap", JSONObject.toJSONString(sheetRowCountMap));
			map.put("effectSheetNames", JSONObject.toJSONString(effectSheetNamesSetTemp));
			map.put("totalrow", Integer.valueOf(totalRow[0] - 5));
			map.put("tplpkid", tplDys[0].getString("id"));
			map.put("optype", importtype);
			map.put("optypeText", getImporTtypeText(tplDys[0], importtype));
		}

		// Validation runs even when no template was found; it then receives a null template and
		// the blank or empty captured values.
		TemplateValidator validator = new TemplateValidator(firstSheetName[0], templateNumber[0], templatePlugins[0],
				extParam, tplDys[0], pageMainEntityNum);
		String msg = validator.validate(templateValidater, tplDys[0]);
		map.put("msg", msg);
		return map;
	}

	/**
	 * Returns null for a null template; otherwise merges the caller's plugin setting with the
	 * template's "plugin" value, scoped to all of the template's entities.
	 */
	private static List<HRImportPlugin> loadUserPlugin(DynamicObject tpl, String importPlugin, String extparam) {
		if (tpl == null) {
			return null;
		}
		String templatePlugins = tpl.getString("plugin");
		List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(tpl);
		List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugin, templatePlugins, null,
				extparam, null, tplAllEntitys);
		return hrImportPlugin;
	}

	/**
	 * Finds the combo item whose value equals val and returns its localized name, or "" if none
	 * matches.
	 */
	private static String getImporTtypeText(DynamicObject tpl, String val) {
		DynamicProperty prop = tpl.getDynamicObjectType().getProperty("importtype");
		ComboProp temp = (ComboProp) prop;
		String name = "";
		for (ValueMapItem item : temp.getComboItems()) {
			if (item.getValue().equals(val)) {
				name = item.getName().getLocaleValue();
				break;
			}
		}
		return name;
	}
}
