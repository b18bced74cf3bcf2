/*
 * Service methods behind the import pages: template generation, preview, template checking and
 * plugin events. Every method starts with a successful Result. If a Throwable is caught, it is
 * logged and the Result is switched to failure with code 999 and the error's message, so callers
 * receive a Result instead of an exception. The event methods read their inputs from a parameter
 * map and load the user import plugins for the given plugin path and entity or form id. They then
 * fire one named event through HRImpPluginEngine and return the event args, or part of them, as
 * the data.
 */
package kd.hr.impt.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterUploadFileEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.validate.util.TemplateUtils;
import kd.hr.impt.mservice.api.ITemplateService;

public class TemplateService implements ITemplateService {

	private static Log log = LogFactory.getLog(TemplateService.class);

	@Override
	@Deprecated
	public Result genStandardTpl(Map<String, Object> map, Map<String, Map<String, DynamicObject[]>> conditionDataMap) {
		Result result = new Result();
		result.setSuccess(true);
		try {
			// The generator returns the URL of the produced template file, which becomes the
			// Result data.
			String url = ExcelTemplateGenerate.genStandardTpl(map, conditionDataMap);

			result.setData(url);
		} catch (Throwable e) {
			log.error(e);
			result.setSuccess(false);
			result.setCode("999");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	@Override
	public Result genPreView(DynamicObject templateData, Map<String, Object> mapParam) {
		Result result = new Result();
		result.setSuccess(true);
		try {
			String url = ExcelTemplateGenerate.genPreView(templateData, mapParam);
			result.setData(url);
		} catch (Throwable e) {
			log.error(e);
			result.setSuccess(false);
			result.setCode("999");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	@Override
	public Result templateValidate(String serverPath, String pageMainEntityNum, String importPlugin, String extParam) {
		Result result = new Result();
		result.setSuccess(true);
		try {
			log.info("templateValidate_param:pageMainEntityNum="+pageMainEntityNum);
			// 模板校验时，文件的获取，主要直接服务器之间，先同步服务器文件到本地，再作数据处理。
			String localPath = ImportFileUtil.downloadFile(serverPath);

			// The check works on the local copy, and its result map is returned as data whether or
			// not the check passed.
			Map<String, Object> ret = TemplateUtils.checkTemplate(localPath,pageMainEntityNum,importPlugin,extParam);
			result.setData(ret);
			String msg = (String) ret.get("msg");
			// A non-empty msg in the check result marks failure: code 999 is set and msg becomes
			// the Result message, while the map stays as data.
			if(StringUtils.isNotEmpty(msg)) {
				// 不成功会回传提示信息
				result.setCode("999");
				result.setSuccess(false);
				result.setMsg(msg);
			}
		} catch (Throwable e) {
			log.error(e);
			result.setSuccess(false);
			result.setCode("999");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	/**
	 * 导入模板下拉列表展示前事件,BeforeShowTemplateSelectListEvent
	 *
	 * @param params(importPlugin操作插件路劲,extparam开发者用户自定义参数,formId页面Id,entityId中台meta实体Id)
	 */
	@Override
	public Result beforeShowTemplateSelectListEvent(Map<String, Object> params) {
		Result result = new Result();
		result.setSuccess(true);
		try {
			String extParam = (String) params.get("extParam");
			BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParam);
			Object importPlugin = params.get("importPlugin");
			args.setFormId((String)params.get("formId"));
			args.setBillFormId((String)params.get("billformid"));
			// Only the plugin path, extParam and the single entity id are passed; the other lookup
			// arguments are null.
			List<HRImportPlugin> HRImportPlugin = UserImportPluginUtil.getHRImportPlugin((String)importPlugin,null,null,
					extParam,null, Collections.singletonList( (String)params.get("entityId")));
			HRImpPluginEngine.fireImptPluginEvent(HRImportPlugin, "beforeShowTemplateSelectList", args);
			List<String> qfilterstr = new LinkedList<String>();
			// If plugins leave the filter list null, nothing is converted and the args are
			// returned as they are.
			if(args.getqFilterList() != null){
				// Each QFilter is turned into its serialized string, stored through a reflective
				// call to setqFilterListStr, and the object list is then cleared, so the returned
				// args carry the filters only as strings.
				args.getqFilterList().forEach(item-> qfilterstr.add(item.toSerializedString()));
				ReflectUtil.invoke(args,"setqFilterListStr",new Object[]{qfilterstr});
				args.getqFilterList().clear();
			}
			result.setData(args);
		} catch (Throwable e) {
			log.error(e);
			result.setSuccess(false);
			result.setCode("999");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	/**
	 * 导入启动界面加载之后事件afterLoadStartPage
	 *
	 * @param params(importPlugin操作插件路劲,extparam开发者用户自定义参数,formId页面Id,pageId选择的模板id)
	 */
	@Override
	public Result afterLoadStartPageEvent(Map<String, Object> params) {
		Result result = new Result();
		result.setSuccess(true);
		try {
			log.info("afterLoadStartPageEvent_params:"+JSONObject.toJSONString(params));
			String extParam = (String) params.get("extParam");
			String formId = (String) params.get("formId");
			String pageId = (String) params.get("pageId");
			AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(extParam);
			args.setFormId(formId);
			args.setPageId(pageId);
			String importPlugin = (String)params.get("importPlugin");
			// Here plugins are looked up by the form id instead of an entity id.
			List<HRImportPlugin> HRImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugin,null,null,
					extParam,null, Collections.singletonList(formId));
			HRImpPluginEngine.fireImptPluginEvent(HRImportPlugin, "afterLoadStartPage", args);
			result.setData(args);
		} catch (Throwable e) {
			log.error(e);
			result.setSuccess(false);
			result.setCode("999");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	/**
	 * class AfterUploadFileEvent
	 *
	 * @param params(serverUrl文件来自那个服务器的路劲,filename文件名,importPlugin操作插件路劲,extparam开发者用户自定义参数,formId页面Id)
	 */
	@Override
	public Result afterUploadFileEvent(Map<String, Object> params) {
		Result result = new Result();
		result.setSuccess(true);
		try {
			log.info("afterUploadFileEvent_params:"+JSONObject.toJSONString(params));
			String extParam = (String) params.get("extParam");
			String formId = (String) params.get("formId");
			String filename = (String) params.get("filename");
			String serverUrl = (String) params.get("serverUrl");
			AfterUploadFileEventArgs args = new AfterUploadFileEventArgs(extParam);
			args.setSourceFileServerUrl(serverUrl);
			args.setFilename(filename);
			String importPlugin = (String)params.get("importPlugin");
			List<HRImportPlugin> HRImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugin,null,null,
					extParam,null, Collections.singletonList(formId));
			HRImpPluginEngine.fireImptPluginEvent(HRImportPlugin, "afterUploadFile", args);
			// Only the new file info set by the plugins is returned, not the whole args.
			result.setData(args.getNewFileInfo());
		} catch (Throwable e) {
			log.error(e);
			result.setSuccess(false);
			result.setCode("999");
			result.setMsg(e.getMessage());
		}
		return result;
	}
}
