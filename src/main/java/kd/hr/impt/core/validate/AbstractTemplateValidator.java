/*
 * Base class for import-template validators: it turns numeric error-type codes into localized
 * messages appended to a shared StringBuilder. It also works out the column suffix a template uses
 * for a field under a basedata format, and checks whether header codes or required fields match
 * the template columns. The enabled-language list is loaded once per instance so that
 * hasReversalContains can match header codes that carry a language suffix. getBDFields supplies
 * the single and multi basedata properties that hasReversalContains scans. addErrMsg clears the
 * caller's info list after use, so the same list can be refilled for the next row.
 */
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.HIESConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 引入模板校验基类
 */
public abstract class AbstractTemplateValidator {

    /**
     * Read from the internationalization service when the instance is constructed; only
     * hasReversalContains uses it, to strip a "." plus language-number suffix from header codes.
     */
    private final List<EnabledLang> enabledLang = new InteServiceImpl().getMultiLangEnabledLang();

    /**
     * @param type         错误类型
     * @param errMsg       错误信息
     * @param sheetName    工作簿名称
     * @param line         行
     * @param errInfoList  行错误信息
     */
    @ExcludeFromJacocoGeneratedReport
    protected void addErrMsg(String type, StringBuilder errMsg, String sheetName, int line, Collection<String> errInfoList) {
        // Even the codes whose message does not use the list ("-5", "-4", "-3", "-1") append
        // nothing when it is empty; the list is not cleared on this path.
        if (errInfoList.size() == 0) {
            return;
        }
        // Joined with commas, so ["a", "b"] becomes "a,b", the text used as the third placeholder
        // in most messages.
        String err = String.join(",", errInfoList);
        // Codes are compared as strings. The negative codes report template-level problems:
        // template not enabled, file not for this page, no permission, wrong template, missing
        // fixed rows, or empty first 10 rows. The non-negative codes report row-level entity or
        // field problems. An unknown code appends nothing, but the list is still cleared.
        switch (type) {
            case "-6":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页第%2$s行的模板编码“%3$s“对应的模板未启用，请检查上传文件。", "BaseTemplateValidator_17", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-5":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件不属于当前页面，请使用正确的引入模板。", "BaseTemplateValidator_13", "hrmp-hies-import"))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-4":
                errMsg.append(ResManager.loadKDString("系统检测到您没有该引入模板的使用权限，如需继续引入，请联系系统管理员。", "BaseTemplateValidator_12", "hrmp-hies-import"))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-3":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件的引入模板不属于当前页面的对应引入模板，请使用正确的引入模板。", "BaseTemplateValidator_11", "hrmp-hies-import"))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-2":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页前%2$s行固定行有缺失，请检查上传文件。", "BaseTemplateValidator_10", "hrmp-hies-import")
                        , sheetName, line)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-1":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页前10行无数据，视为该模板为空模板，请检查数据重新上传文件。", "BaseTemplateValidator_0", "hrmp-hies-import")
                        , sheetName)).append(HIESConstant.LINE_SEPARATOR);
                break;
            // This message has no placeholders, so String.format leaves the sheet name, line and
            // codes out of the text.
            case "0":
                errMsg.append(String.format(ResManager.loadKDString("导入模板中缺失模板编码信息，请检查上传文件。", "BaseTemplateValidator_1", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "1":
                // Only the first element is reported instead of the joined text; get() cannot fail
                // because the empty case returned above, and for an unordered collection the first
                // element depends on its iteration order.
                err = errInfoList.stream().findFirst().get();
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体或单据体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_2", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "2":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。", "BaseTemplateValidator_3", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "3":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "BaseTemplateValidator_4", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "4":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统在上传文件的【%1$s】页第%2$s行未检测到实体关联字段“%3$s”，请检查上传文件。", "BaseTemplateValidator_5", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "5":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_6", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "6":
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行单据体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_7", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "7":
                errMsg.append(String.format(ResManager.loadKDString("系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。", "BaseTemplateValidator_8", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "8":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "BaseTemplateValidator_9", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "9":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与系统不匹配，请检查上传文件。", "BaseTemplateValidator_14", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "10":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_15", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "11":
                errMsg.append(String.format(ResManager.loadKDString("系统检查到【%1$s】页第%2$s行缺少实体或单据体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_16", "hrmp-hies-import")
                        , sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            default:
                break;
        }
        // The caller's collection must be mutable; clearing it here keeps one row's codes from
        // being reported again for the next row.
        errInfoList.clear();
    }

    /**
     * @param bdFormat  基础资料格式，number/name/id/number_name
     * @param fieldProp 字段实体
     * @return 获取对应的基础资料后缀
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getFieldSuffix(String bdFormat, IDataEntityProperty fieldProp) {
        String fieldSuffix;
        // Multilingual text fields are checked first and always get "." plus the current language,
        // whatever bdFormat is.
        if (fieldProp instanceof MuliLangTextProp) {
            fieldSuffix = "." + Lang.get().toString();
        } else if (!"number_name".equals(bdFormat) && fieldProp instanceof IQueryProp) {
            String baseEntityId = ((IQueryProp) fieldProp).getBaseEntityId();
            // 仅人员类查询F7带格式后缀
            if ("hrpi_depempf7query".equals(baseEntityId)
                    || "hrpi_employeef7query".equals(baseEntityId)
                    || "hrpi_personf7query".equals(baseEntityId)) {
                fieldSuffix = "." + bdFormat;
            } else {
                fieldSuffix = "";
            }
        } else if ("number".equals(bdFormat) && fieldProp instanceof BasedataProp) {
            // For the "number" and "name" formats the suffix is the property name that the
            // referenced entity type declares, not the literal word.
            fieldSuffix = "." + ((RefEntityType) ((BasedataProp) fieldProp).getComplexType()).getNumberProperty();
        } else if ("name".equals(bdFormat) && fieldProp instanceof BasedataProp) {
            fieldSuffix = "." + ((RefEntityType) ((BasedataProp) fieldProp).getComplexType()).getNameProperty();
        } else if ("id".equals(bdFormat) && fieldProp instanceof BasedataProp) {
            fieldSuffix = ".id";
        } else if ("number".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
            fieldSuffix = "." + ((RefEntityType) ((MulBasedataProp) fieldProp).getComplexType()).getNumberProperty();
        } else if ("name".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
            fieldSuffix = "." + ((RefEntityType) ((MulBasedataProp) fieldProp).getComplexType()).getNameProperty();
        } else if ("id".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
            fieldSuffix = ".id";
        } else {
            fieldSuffix = "";
        }
        return fieldSuffix;
    }

    /**
     * 字段是否不在被对比字段集合中
     *
     * @param fieldSuffix     字段后缀
     * @param fieldCollection 被对比字段集合
     * @param field           对比字段
     * @return true-不在集合中 false-在集合中或集合为空
     */
    @ExcludeFromJacocoGeneratedReport
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> fieldCollection, String field) {
        // A null collection counts as containing the field, so the result is false. An empty,
        // non-null collection makes the field count as missing.
        if (fieldCollection == null) {
            return false;
        }
        // 后缀为空时，判断 field、field +"_id" 或 field +"_tag"
        if (StringUtils.isBlank(fieldSuffix)) {
            // With a blank suffix the field counts as present under its bare code or with "_id" or
            // "_tag" appended; for example, field "dept" with collection {"dept_id"} returns
            // false.
            if (fieldCollection.contains(field)) {
                return false;
            }
            if (fieldCollection.contains(field + "_id")) {
                return false;
            }
            return !fieldCollection.contains(field + "_tag");
        } else {
            // With a suffix only the exact concatenation counts, for example "dept" + ".number"
            // must appear as "dept.number".
            return !fieldCollection.contains(field + fieldSuffix);
        }
    }

    /**
     * @param nonFields        无法与模板字段匹配的名称
     * @param bdFields         所有基础数据字段
     * @param bdFormat         基础数据格式
     * @param headColNames     表头名称
     * @param headNum     表头编码
     * @return boolean true-无法与模板字段匹配上 false-可以与模板字段匹配上
     */
    protected boolean hasReversalContains(Collection<String> nonFields, List<IDataEntityProperty> bdFields, String bdFormat,
                                          Collection<String> headColNames, String headNum) {
        // 过滤编码组合
        if (!"number_name".equals(bdFormat) && headNum.indexOf(".") > 0) {
            // This check runs only for formats other than "number_name" and for header codes with
            // a dot after the first character. A code equal to a prop name plus its number
            // property, name property or ".id" is accepted at once. Query props are tested first,
            // against the literal ".number", ".name" and ".id".
            boolean anyMatch = bdFields.stream().anyMatch(prop -> {
                if (prop instanceof IQueryProp) {
                    return headNum.equals(prop.getName() + ".number")
                            || headNum.equals(prop.getName() + ".name")
                            || headNum.equals(prop.getName() + ".id");
                }
                if (prop instanceof BasedataProp) {
                    return headNum.equals(prop.getName() + "." + ((RefEntityType) ((BasedataProp) prop).getComplexType()).getNumberProperty())
                            || headNum.equals(prop.getName() + "." + ((RefEntityType) ((BasedataProp) prop).getComplexType()).getNameProperty())
                            || headNum.equals(prop.getName() + ".id");
                }
                if (prop instanceof MulBasedataProp) {
                    return headNum.equals(prop.getName() + "." + ((RefEntityType) ((MulBasedataProp) prop).getComplexType()).getNumberProperty())
                            || headNum.equals(prop.getName() + "." + ((RefEntityType) ((MulBasedataProp) prop).getComplexType()).getNameProperty())
                            || headNum.equals(prop.getName() + ".id");
                }
                return false;
            });
            if (anyMatch) {
                return false;
            }
        }
        // Direct match against the template header names.
        if (headColNames.contains(headNum)) {
            return false;
        }
        // 去掉多语言后缀后再与表头名称匹配
        for (EnabledLang enabledLang : enabledLang) {
            // For each enabled language with number L, a code ending in ".L" is cut back to its
            // base (for example "title.L" becomes "title"); otherwise the code is checked
            // unchanged.
            String keyTemp = headNum.endsWith("." + enabledLang.getNumber())
                    ? headNum.substring(0, headNum.lastIndexOf("." + enabledLang.getNumber())) : headNum;
            if (headColNames.contains(keyTemp)) {
                return false;
            }
        }
        // 去掉 _id 后缀后再匹配
        String keyTemp3 = headNum.endsWith("_id") ? headNum.substring(0, headNum.lastIndexOf("_id")) : headNum;
        // The "_id" and "_pid" variants are checked against nonFields rather than headColNames, so
        // "dept_id" matches a nonFields entry "dept". A code without the suffix is checked as it
        // stands.
        if (nonFields.contains(keyTemp3)) {
            return false;
        }
        // 去掉 _pid 后缀后再匹配
        String keyTemp4 = headNum.endsWith("_pid") ? headNum.substring(0, headNum.lastIndexOf("_pid")) : headNum;
        // Same stripping rule as above, with the "_pid" suffix.
        if (nonFields.contains(keyTemp4)) {
            return false;
        }
        // 去掉 _tag 后缀后再匹配
        String keyTemp5 = headNum.endsWith("_tag") ? headNum.substring(0, headNum.lastIndexOf("_tag")) : headNum;
        // The result is true only when every check above has failed to find a match.
        return !headColNames.contains(keyTemp5);
    }

    /**
     * 获取实体中的基础数据字段
     */
    @ExcludeFromJacocoGeneratedReport
    protected List<IDataEntityProperty> getBDFields(String curEntityNumber) {
        // The entity's metadata is looked up by its number, and both single and multi basedata
        // properties are kept, in the order the field map yields them.
        return MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields().entrySet()
                .stream()
                .filter(entry -> entry.getValue() instanceof BasedataProp || entry.getValue() instanceof MulBasedataProp)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

}
