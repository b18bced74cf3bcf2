/*
 * New-record operation that passes the bound business object's number on to the new form and to
 * list show parameters under the bindEntityId key.
 */
package kd.hr.impt.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.operate.New;

/**
 * 新增模板
 */
public class DiaeNewImportTemplate extends New {

	private static final String BINDENTITYID = "bindEntityId";

	@Override
	protected void createNewData(IFormView formView) {
		// 添加了展示实体的参数
		IDataModel model = (IDataModel) formView.getService(IDataModel.class);
		// The parameter is set before super.createNewData runs; with no bizobject selected,
		// nothing is set.
		DynamicObject bizObj = (DynamicObject) model.getValue("bizobject");
		if (bizObj != null) {
			formView.getFormShowParameter().setCustomParam(BINDENTITYID, bizObj.get("number"));
		}
		super.createNewData(formView);
	}

	@Override
	protected void initListShowParameter(FormShowParameter parameter) {
		super.initListShowParameter(parameter);
		//判断当前实体类型 树形列表过滤
		String bindEntityId = (String) this.getView().getFormShowParameter().getCustomParam(BINDENTITYID);
		// Without the view parameter, the id cached for the import template tree list is used
		// instead; a blank result leaves the parameter unset.
		if (StringUtils.isBlank(bindEntityId)) {
			IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
			bindEntityId = pageCache.get("_IMPORTTEMPLATETREELIST_BIZOBJID_");
		}
		if (StringUtils.isNotBlank(bindEntityId)) {
			parameter.setCustomParam(BINDENTITYID, bindEntityId);
		}
	}
}
