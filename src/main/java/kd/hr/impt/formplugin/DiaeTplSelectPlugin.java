/*
 * Drives a list form where the user picks an import template for the form id passed in as custom
 * parameter "formId", then either downloads a generated template file or opens a follow-up modal
 * form for choosing download data. After binding, it queries matching templates and shows one
 * radio button per import type that has at least one template. setFilter restricts the list to the
 * chosen import type, read from the page cache that propertyChanged updates. When the fallback
 * applies, getDefaultSelected stores an "isShowFullTpl" flag in the page cache, and the custom
 * data provider then adds a full-template row to an empty result. The OK click checks a permission
 * first, then uses getEntityNeedDownFiled to choose between direct generation and the follow-up
 * form.
 */
package kd.hr.impt.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.mservice.api.ITemplateService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 引入模板选择form String
 */
public class DiaeTplSelectPlugin extends HRDataBaseList {

	/**
	 * Shared by every instance; used for filter and visibility tracing and for attachment rename
	 * failures.
	 */
	private static Log log = LogFactory.getLog(DiaeTplSelectPlugin.class);
	/**
	 * Field key of the import type, used as the model field, the page-cache key and the template
	 * column in filters.
	 */
	private static final String IMPORT_TYPE_KEY = "importtype";

	/**
	 * The four values a template's importtype can hold; each maps to one radio button in
	 * processImportType.
	 */
	private static final String IMPORT_TYPE_NEW = "new";
	private static final String IMPORT_TYPE_UPDATE = "update";
	private static final String IMPORT_TYPE_UPDATEANDNEW = "updateandnew";
	private static final String IMPORT_TYPE_DELETE = "delete";

	/**
	 * 全量模板
	 */
	private final String RES_FULL_TEMPLATE = ResManager.loadKDString("全量模板","DiaeTplSelectPlugin_0","hrmp-hies-import",
			new Object[0]);
	/**
	 * Total row count of the list, cached on the first packageData call that sees a non-zero
	 * count.
	 */
	private int billDataCount;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on both keys reach click, so the permission check there runs for the type radio
		// as well as for OK.
		this.addClickListeners(new String[] {"btnok","importtype" });
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Rebuilds a filter set close to the list's own, so the radio buttons reflect the
		// templates the user could see.
		Object formId = this.getView().getFormShowParameter().getCustomParam("formId");
		BillList billList = (BillList) this.getView().getControl("billlistap");
		List<QFilter> list = billList.getQueryFilterParameter().getQFilters();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		list.addAll(listShowParameter.getListFilterParameter().getQFilters());
		//维度过滤
		QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
		if (currentUserRightTpt != null) {
			list.add(currentUserRightTpt);
		}
		// Restricts templates to the calling form's entity and to the IMPT template type.
		QFilter filter = new QFilter("entity.id", "=", formId);
		filter.and("tmpltype", "=", "IMPT");
		list.add(filter);
		//来源只要normal & external
		list.add(new QFilter("source", "in", Arrays.asList(new String[] { "normal", "external", "" })));

		list.add(HRQFilterHelper.buildEnable());
		//处理导入按钮
		HRBaseServiceHelper tplHelper = new HRBaseServiceHelper(   "hies_diaetplseleenti");
		//事实模板
		log.info("QFilter_list={}",list.toString());
		// An empty result triggers the fallback below, which looks only for templates whose source
		// is "full".
		DynamicObject[] tplSeArray = tplHelper.query("id,number,importtype", list.toArray(new QFilter[list.size()]));
		if (tplSeArray == null ||tplSeArray.length ==0 ) {
			//查下全量 来源包含全量
			List<QFilter> list2 = new ArrayList<>(10);
			if ( currentUserRightTpt != null ){
				list2.add(currentUserRightTpt);
			}
			list2.add(filter);
			list2.add(new QFilter("source", "in", Collections.singletonList("full")));
			log.info("QFilter_list2={}",list2.toString());
			tplSeArray = tplHelper.query("id,number,importtype", list2.toArray(new  QFilter[list2.size()]) );
		}
		// A template with each import type makes all four radios visible; with no templates all
		// four stay hidden.
		this.processImportType(tplSeArray);
	}

	/**
	 * 处理不同类型的按钮 显示隐藏
	 * 支持
	 * @param tplSeArray 导入模板选择
	 */
	private void processImportType(DynamicObject[] tplSeArray) {
		//默认 隐藏按钮
		boolean showNew = false;
		boolean showUpdate = false;
		boolean showNewAndUpd = false;
		boolean showDelete = false;

		// Values outside the four constants fall into default and change no flag.
		for (DynamicObject tplSe : tplSeArray) {
			switch(tplSe.getString(IMPORT_TYPE_KEY)){
			case IMPORT_TYPE_NEW:
				showNew = true;
				break;
			case IMPORT_TYPE_UPDATE:
				showUpdate = true;
				break;
			case IMPORT_TYPE_UPDATEANDNEW:
				showNewAndUpd = true;
				break;
			case IMPORT_TYPE_DELETE:
				showDelete = true;
				break;
			default:break;
			}
		}
		log.info("query_template hies_diaetplseleenti size:{},radadd:{},radupdate:{},radupandadd:{},raddelete:{}"
				,tplSeArray.length,showNew,showUpdate,showNewAndUpd,showDelete);
		this.getView().setVisible(showNew,"radadd");
		this.getView().setVisible(showUpdate,"radupdate");
		this.getView().setVisible(showNewAndUpd,"radupandadd");
		this.getView().setVisible(showDelete,"raddelete");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList list = (BillList) this.getControl("billlistap");
		// Hides the entity name and enable fields; beforeCreateListColumns also drops the matching
		// columns.
		list.getView().setVisible(false, "enable");
		list.getView().setVisible(false, "entity.name");
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> columns = args.getListColumns();
		// Matches are collected first and removed afterwards, because removing inside the for-each
		// loop would fail with a concurrent modification error.
		List<IListColumn> deletes = new LinkedList<>();
		for (IListColumn iListColumn : columns) {
			if ("entity.name".equals(iListColumn.getListFieldKey()) || "enable".equals(iListColumn.getListFieldKey())) {
				deletes.add(iListColumn);
			}
		}
		deletes.forEach(co -> {
			columns.remove(co);
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		FormShowParameter parentP = this.getView().getFormShowParameter();
		String formId = (String) parentP.getCustomParam("formId");
		// The permission check comes before the key check, so a failure stops every click this
		// plugin handles and shows the form's "ListName" parameter in the message.
		boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), parentP.getAppId(), formId, "4730fc9f000003ae");
		if (!checkPermission) {
			this.getView().showErrorNotification(
					String.format(
							Locale.ROOT,
							ResManager.loadKDString("无“%1$s”的“引入”权限，请联系管理员。","HRImportStartPlugin_10","hrmp-hies-import",
									new Object[0]),(String) parentP.getCustomParam("ListName")));
			return;
		}

		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			FormShowParameter formParam = this.getView().getFormShowParameter();
			IListView listView = (IListView) this.getView();

			ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
			// Only the first selected row is used below; with none, a tip is shown and nothing
			// else happens.
			if (listSelectedData.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。",
						"DiaeTplSelectPlugin_1","hrmp-hies-import",new Object[0]));
				return;
			}
			DynamicObject tpl = TemplateConfService.load(listSelectedData.get(0).getPrimaryKeyValue());
			Map<String, Map<String, Object>> entityNeedDownFiled = this.getEntityNeedDownFiled(tpl);
			// An empty map (template type is not "new") or null (a "new" template with no download
			// conditions) means no data needs choosing, so the file is generated directly.
			if ( entityNeedDownFiled == null || entityNeedDownFiled.size() ==0) {
				// 组装参数
				Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
				// This is the selection form's own id, unlike the "formId" custom parameter used
				// for filtering.
				map.put("formId", this.getView().getFormShowParameter().getFormId());
				map.put("appId", this.getView().getFormShowParameter().getAppId());
				map.put("importPlugin", this.getView().getFormShowParameter().getCustomParam("importPlugin"));
				map.put("extParam", this.getView().getFormShowParameter().getCustomParam("extParam"));

				// 获取url
				String routeAppId = MethodUtil.getRouteAppId((String) this.getView().getFormShowParameter().getCustomParam("ServiceAppId"));
				// The remote genPreView call gets the full template object plus the parameter map;
				// on success its data is taken as a download URL.
				Object result2 = DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(), "genPreView", new Object[] { tpl, map });
				Result result = (Result) result2;
				if (!result.isSuccess()) {
					this.getView().showErrorNotification(result.getMsg());
					return;
				}
				this.getView().download((String) result.getData());
				// Closed only after a successful download; on failure the form stays open showing
				// the message.
				this.getView().close();
			} else {
				String openPage = "hies_diaedatadown";
				String tplscope = tpl.getString("tplscope");
				String custompageval = tpl.getString("custompageval");
				// A template with scope "custom" and a non-empty custompageval opens that form
				// instead of the default page.
				if ("custom".equalsIgnoreCase(tplscope) && StringUtils.isNotEmpty(custompageval)) {
					openPage = custompageval;
				}
				FormShowParameter lsp = new FormShowParameter();
				lsp.getOpenStyle().setShowType(ShowType.Modal);
				lsp.setFormId(openPage);
				// The nested field map is sent as JSON, since custom parameters carry plain
				// values.
				lsp.setCustomParam("entityNeedDownFiled", SerializationUtils.toJsonString(entityNeedDownFiled));
				lsp.setCustomParam("tplId", listSelectedData.get(0).getPrimaryKeyValue());
				lsp.setCustomParam("formId", formId);
				lsp.setCustomParam("importPlugin", this.getView().getFormShowParameter().getCustomParam("importPlugin"));
				lsp.setCustomParam("extParam", this.getView().getFormShowParameter().getCustomParam("extParam"));

				this.getView().showForm(lsp);
			}
		}
	}

	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		BillList billList = (BillList) this.getView().getControl("billlistap");
		// A zero count is read again on each call until the model reports rows.
		if(billDataCount == 0) {
			billDataCount = billList.getListModel().getBillDataCount();
		}
		// With exactly one template in the list, that row is selected automatically so OK works
		// without a manual pick.
		if (billDataCount == 1) {
			ListSelectedRowCollection collection = new ListSelectedRowCollection();
			collection.add(new ListSelectedRow(e.getRowData().getPkValue()));
			billList.putSelectedRows(collection);
		}
		AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
		String fieldKey = columnDesc.getFieldKey();
		// For the operation column, the attachment download links are hidden for templates with no
		// attachment on their configuration.
		if(fieldKey.equalsIgnoreCase("listoperationcolumnap")){
			Object pkValue = e.getRowData().getPkValue();
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", pkValue, "attachmentpanelap");
			if (CollectionUtils.isEmpty(attachments)) {
				List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
				for (OperationColItem item :operationColItems) {
					item.setVisible(false);
				}
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate) args.getSource();
		if("donothing_downattach".equals(formOperate.getOperateKey())) {
			// Only the first selected row is used, and its key must be a Long.
			long pkId = (Long)args.getListSelectedData().get(0).getPrimaryKeyValue();
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", pkId , "attachmentpanelap");
			if(CollectionUtils.isNotEmpty(attachments)) {
				try {
					// The renamed copy is preferred; if renaming throws, the original attachment
					// URL is downloaded instead.
					String downUrl = ImportFileUtil.downloadRenameFile((String)attachments.get(0).get("url") ,(String)attachments.get(0).get("name"));
					this.getView().download(downUrl);
				} catch (IOException e) {
					log.error(e);
					this.getView().download((String)attachments.get(0).get("url"));
				}

			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();

	}

	/**
	 * 重写setFilter方法—按表单、引入类型、来源及启用状态过滤模板
	 * @param e
	 */
	public void setFilter(SetFilterEvent e) {

		// Rebuilds the list query each time the list loads, including after the refresh in
		// propertyChanged.
		Object formId = this.getView().getFormShowParameter().getCustomParam("formId");
		List<QFilter> list = new LinkedList<>();
		QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();;
		if (currentUserRightTpt != null) {
			list.add(currentUserRightTpt);
		}
		QFilter filter = new QFilter("entity.id", "=", formId);
		filter.and("tmpltype", "=", "IMPT");
		list.add(filter);
		//设置导入类型参数——主要是使用缓存的
		String importtype = getPageCache().get(IMPORT_TYPE_KEY);
		if (StringUtils.isEmpty(importtype)) {
			importtype = getDefaultSelected(filter,list);
			getModel().setValue(IMPORT_TYPE_KEY, importtype);
			// Refreshes the radio control so it shows the computed default.
			getView().updateView(IMPORT_TYPE_KEY);
		}
		list.add(new QFilter(IMPORT_TYPE_KEY, "=", importtype));

		//来源只要normal & external
		list.add(new QFilter("source", "in", Arrays.asList(new String[] { "normal", "external", "" })));

		list.add(HRQFilterHelper.buildEnable());
		e.setCustomQFilters(list);
		// Newest template numbers are listed first.
		e.setOrderBy("number desc");
	}

	/**
	 * 获取默认选中的引入类型
	 * 无可用模板时标记展示全量模板并返回新建&更新，否则取查询到的某一引入类型
	 * @param filter
	 * @param currentUserRightTpl
	 * @return
	 */
	private String getDefaultSelected(QFilter filter,List<QFilter> currentUserRightTpl) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
		// The given list already holds the scope and form/type filters, so adding filter again
		// repeats a condition without changing the result.
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize( currentUserRightTpl.size() + 3 );
		qFilters.addAll(currentUserRightTpl);
		qFilters.add(filter);
		//排除导入类型
		qFilters.add(new QFilter("importtype","!=",IMPORT_TYPE_DELETE));
		// 查询应用范围模板
		qFilters.add(new QFilter("source", "in", Arrays.asList(new String[] { "normal", "external", "" })));
		qFilters.add(HRQFilterHelper.buildEnable());
		DynamicObjectCollection dynamicObjects = helper
				.queryOriginalCollection("id,importtype", qFilters.toArray(new QFilter[qFilters.size()]));
		// With no usable template, the full template is flagged for the data provider, which adds
		// it only under the updateandnew type returned here.
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			getPageCache().put("isShowFullTpl","true");
			return IMPORT_TYPE_UPDATEANDNEW;
		}
		//分组 判断
		Map<String,List<DynamicObject>> listMap = dynamicObjects.stream().filter(item->StringUtils.isNotEmpty(item.getString(IMPORT_TYPE_KEY))).collect(Collectors.groupingBy(item->item.getString(IMPORT_TYPE_KEY),Collectors.toList()));
		if (listMap != null && listMap.size()>0) {
			// Takes the first key in the map's iteration order, not the first queried row; with
			// only empty types the method returns "new".
			Optional<String> first = listMap.keySet().stream().findFirst();
			return first.get();
		}
		return IMPORT_TYPE_NEW;
	}

	/**
	 * 获取引入模板中需要下载数据的字段参数，仅新建类型的模板处理
	 * @param tpldy
	 * @return
	 */
	private Map<String, Map<String, Object>> getEntityNeedDownFiled(DynamicObject tpldy) {
		Map<String, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(1);
		//处理需要下载主实体下游字段
		//需要判断 导入类型 只有new时需要下载所需数据
		if (!IMPORT_TYPE_NEW.equalsIgnoreCase(tpldy.getString(IMPORT_TYPE_KEY))) {
			return map;
		}
		String mainEntityNumber = tpldy.getString("entity.number");
		Map<String, Object> firstMap = Maps.newHashMapWithExpectedSize(10);
		map.put(mainEntityNumber, firstMap);

		// Each condition's condnumber must name a basedata field of this main entity, or the cast
		// below fails.
		MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
		DynamicObjectCollection condtreeentryentity = tpldy.getDynamicObjectCollection("condentryentity");
		List<DynamicObject> mainEntitys = condtreeentryentity.stream().filter(item1 -> StringUtils.isNotEmpty(item1.getString("downconditionval"))).collect(Collectors.toList());

		for (DynamicObject item : mainEntitys) {
			String condnumber = item.getString("condnumber");
			String downconditionval = item.getString("downconditionval");
			DynamicProperty property = mianEntityType.getProperty(condnumber);
			IBasedataField prop = (IBasedataField) property;
			// A row whose downconditionval equals its condnumber, e.g. both "org", becomes a leaf:
			// firstMap{"org": {key, id, name}} with the field's base entity id.
			if (downconditionval.equalsIgnoreCase(condnumber)) {
				firstMap.put(condnumber, fillAttrInfo(condnumber, prop.getBaseEntityId(), prop.getDisplayName().getLocaleValue()));
				continue;
			}
			// Otherwise downconditionval lists fields of the referenced base entity, e.g. "a,b"
			// gives firstMap{"org": {"a": {...}, "b": {...}}}.
			String[] split = StringUtils.split(downconditionval, ",");
			Map<String, Object> childVal = (Map<String, Object>) firstMap.get(condnumber);
			if (childVal == null) {
				childVal = new HashMap(16);
				firstMap.put(condnumber, childVal);
			}
			//二级
			MainEntityType childEntityType = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
			for (String it : split) {
				DynamicProperty property2 = childEntityType.getProperty(it);
				IBasedataField prop2 = (IBasedataField) property2;

				// The name joins both display names, parent first, as "Parent.Child".
				childVal.put(it, fillAttrInfo(it, prop2.getBaseEntityId(), prop.getDisplayName() + "." + prop2.getDisplayName().getLocaleValue()));
			}
		}
		// An empty firstMap, meaning no row had a download condition, yields null rather than the
		// map holding an empty entry.
		if (firstMap.size() > 0) {
			return map;
		}
		return null;
	}

	/**
	 * Builds the key, id and name triple that the download form reads for each field.
	 */
	private Map<String, Object> fillAttrInfo(String key, String id, String name) {
		Map<String, Object> itemVal = Maps.newHashMapWithExpectedSize(3);
		itemVal.put("key", key);
		itemVal.put("id", id);
		itemVal.put("name", name);
		return itemVal;
	}


	/**
	 * 属性改变监听-引入类型切换
	 * @param e
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		if(IMPORT_TYPE_KEY.equals(e.getProperty().getName())) {
			// Caching the new type is what makes setFilter use it instead of computing a default
			// again.
			getPageCache().put(IMPORT_TYPE_KEY, (String)getModel().getValue(IMPORT_TYPE_KEY));
			BillList billList = (BillList) this.getView().getControl("billlistap");
			// Clears the old selection so OK cannot act on a template filtered out under the new
			// type.
			billList.getSelectedRows().clear();
			billList.refresh();
		}
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs evt) {
		IFormView view = this.getView();
		FormShowParameter showParameter = view.getFormShowParameter();
		evt.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Rows come from the normal query built with setFilter's filters; the full
				// template is only added when this page is empty.
				DynamicObjectCollection data = super.getData(start, limit);
				if (data.isEmpty()) {
					String formId = (String) showParameter.getCustomParam("formId");
					if (StringUtils.isNotBlank(formId)) {

						// 是否要展示全量
						String importtype = (String)view.getModel().getValue(IMPORT_TYPE_KEY);
						String isShowFullTpl = view.getPageCache().get("isShowFullTpl");
						//导入类型=更新&新建，并且有使用全量模板 才会展示全量模板
						if(IMPORT_TYPE_UPDATEANDNEW.equalsIgnoreCase(importtype) && "true".equals(isShowFullTpl)) {
							String uniqueVal = (String) showParameter.getCustomParam("mainentityuniqueval");
							// 取全量模板
							DynamicObject fullTemplate = TemplateServiceHelper.getFullTemplate(formId,uniqueVal,"IMPT");
							if (Objects.nonNull(fullTemplate)) {
								DynamicObject obj = data.addNew();
								HRDynamicObjectUtils.copy(fullTemplate,obj);
								// The row shows the localized full-template label, the form id as
								// its number, and the full template's key, so OK loads that
								// template.
								obj.set("name",RES_FULL_TEMPLATE);
								obj.set("number",formId);
								obj.set("id",fullTemplate.getPkValue());
							}
						}
					}
				}
				return data;
			}
		});
	}


}
