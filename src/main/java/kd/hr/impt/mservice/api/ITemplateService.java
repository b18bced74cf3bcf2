/*
 * Declares the template operations used by import: building preview data, checking whether a
 * template number, type and version can be used, and event hooks that take parameter maps and
 * return a Result.
 */
package kd.hr.impt.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.Result;

public interface ITemplateService {

    /**
     * 模板预览 , 获取数据结构 , 用来做模板预览
     */
    @Deprecated
    Result genStandardTpl(Map<String, Object> params, Map<String, Map<String, DynamicObject[]>> obj);

    /**
     * 生成预览页面
     */
    Result genPreView(DynamicObject importTotalObj, Map<String, Object> obj);


    /**
     * 模板校验 , 用来判断当前模板和版本是否可用
     */
    Result templateValidate(String formId, String tplNumber, String tplType, String tplVersion);

    Result beforeShowTemplateSelectListEvent(Map<String, Object> params);

    Result afterLoadStartPageEvent(Map<String, Object> postData);

    Result afterUploadFileEvent(Map<String, Object> params);

}
