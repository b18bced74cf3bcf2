/*
 * Shows a dialog with one multi-select base data field for each entry in the "entityNeedDownFiled"
 * JSON parameter. On confirm it builds and downloads a data template filtered by the records the
 * user chose. The JSON is flattened into listPramas, a list of key/id/name maps that every form
 * event shares. From that list, loadCustomControlMetas adds panel metadata, getEntityType adds a
 * collection property to a cloned entity type, onGetControl supplies the edit control and
 * beforeBindData adds the runtime control, all under the same key. On confirm, click reads each
 * field's selected ids from the model, turns them into base data rows through
 * getFieldConditionData and loadBdDataByCondition, and sends them with the form parameters to the
 * template service.
 */
package kd.hr.impt.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.mservice.api.ITemplateService;

/**
 * 根据所选基础资料下载数据模板的插件
 *
 */
public class DiaeDataDownPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static Log log = LogFactory.getLog(DiaeDataDownPlugin.class);
    // 需要下载的参数列表
    private List<Map<String,String>> listPramas = new LinkedList<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 确定按钮
        this.addClickListeners("btnok");
    }

    /**
     * Always re-parses the parameter and replaces listPramas, then gathers the field metadata of
     * each item into one panel entry with id flexpanelap; an empty list gives a panel with no
     * items.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter source = (FormShowParameter)e.getSource();
        // 获取页面传递过来的需要设置的字段
        String filterParams = (String) source.getCustomParam("entityNeedDownFiled");
        // 将页面的需要下载的数据进行解析转换成对应的参数列表
        listPramas = parseFilterCondition(filterParams);

        // 构建flexPanel
        // 为每个参数创建一个多选基础资料字段的Ap
        Map<String, Object> headMap = new HashMap<>();
        headMap.put("id", "flexpanelap");

        List<Map> items = new ArrayList<>();

        listPramas.forEach(item->{
            // 为每个基础资料生成多选基础资料FieldAp，并取出其控件元数据Map
            FlexPanelAp ap = addBasedataField(item.get("key"),item.get("name"));
            // addBasedataField wraps the field in a temporary panel, so the field's own metadata
            // is the first element of that panel's items list.
            ArrayList  arrayList = (ArrayList)ap.createControl().get("items");
            items.add((Map)arrayList.get(0));
        });

        headMap.put("items", items);
        // 设置自定义控件，组成我们的多选资料单据字段
        e.getItems().add(headMap);
    }

    /**
     * 动态添加基础资料字段，给实体添加动态属性：集合引用
     */
    @SuppressWarnings("unchecked")
    @Override
    public void getEntityType(GetEntityTypeEventArgs e){
        MainEntityType oldMainType = (MainEntityType)e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // The properties are added to a clone, leaving the original type unchanged; if cloning
        // fails, an error is shown and no new type is set.
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            getView().showErrorNotification(exp.getMessage());
            return;
        }
        // Fills listPramas from the show parameter if no earlier event has done so.
        getEntityNeedDownFiled();
        MainEntityType finalNewMainType = newMainType;
        listPramas.forEach(item->{
            String key = item.get("key");
            String name = item.get("name");
            String id = item.get("id");

            // 添加动态属性：集合引用；
            MulBasedataProp basedataProp = new MulBasedataProp();
            // The property name is the item key, e.g. e1_f1, the same name click later passes to
            // getModel().getValue.
            basedataProp.setName(key);
            basedataProp.setDisplayName(new LocaleString(name));
            // 忽略数据库创建该字段列
            basedataProp.setDbIgnore(true);
            basedataProp.setAlias("");
            basedataProp.setBaseEntityId(id); //设置引用属性
            // 创建集合动态对象类型
            DynamicObjectType type = new DynamicObjectType(name);
            // 设置基础资料属性
            BasedataProp basedataProp2 = new BasedataProp();
            basedataProp2.setName("fbasedataid");
            basedataProp2.setBaseEntityId(id);
            // The item id must name a base data entity, since its metadata is cast to
            // BasedataEntityType.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(id);
            BasedataEntityType btype = (BasedataEntityType)entityType;
            basedataProp2.setComplexType(entityType);

            type.addProperty(basedataProp2);
            // 按基础资料主键类型创建对应类型的属性
            ISimpleProperty primaryKeyPro = btype.getPrimaryKey();
            DynamicProperty longProp = null;
            DynamicProperty longProp2 = null;
            // pkid and fbasedataid_id follow the base data's primary key type: a VarcharProp key
            // gives string columns, and any other key type gives long columns.
            if (primaryKeyPro instanceof VarcharProp) {
                longProp = new VarcharProp();
                longProp2 = new VarcharProp();
            } else {
                longProp = new LongProp();
                longProp2 = new LongProp();
            }
            // 设置pkid
            longProp.setName("pkid");
            type.addProperty(longProp);
            // 设置fbasedataid_id
            longProp2.setName("fbasedataid_id");
            type.addProperty(longProp2);

            basedataProp.setItemType(type);

            finalNewMainType.registerCollectionProperty(basedataProp);
        });
        e.setNewEntityType(newMainType);
    }

    /**
     * 动态定制自定义异类型控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Any control key that begins with an item key gets a MulBasedataEdit bound to this view,
        // with this plugin as its before-F7 listener; keys that match no item get no control from
        // this method.
        getEntityNeedDownFiled();
        listPramas.forEach(item->{
            String key = item.get("key");
            // 如果控件的key以自定义列表项key开头，则展示可多选的基础资料控件供用户选择
            if(e.getKey().startsWith(key)){
            // 创建实体中定义的的多选基础资料控件
                MulBasedataEdit edit = new MulBasedataEdit();
                edit.setKey(e.getKey());
                edit.setView(this.getView());
                edit.addBeforeF7SelectListener(this);
                e.setControl(edit);
            }
        });
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    /**
     * 将动态生成的多选基础资料控件加入运行时面板
     */
    @Override
    public void beforeBindData(EventObject e) {
        getEntityNeedDownFiled();
        // 获取运行时的flexpanelap容器
        Container myFldPanel = getView().getControl("flexpanelap");

        ArrayList<Control> items = new ArrayList<>();
        listPramas.forEach(item->{
            String key = item.get("key");

            // Builds the same field as the metadata step and takes only the first child of the
            // temporary panel.
            FlexPanelAp ap = addBasedataField(key,item.get("name"));

            List<Control> arrayList =  ((Container)ap.buildRuntimeControl()).getItems();

            items.add(arrayList.get(0));
        });

        // The controls are indexed after they are appended so getControl can find them by key.
        myFldPanel.getItems().addAll(items);
        // 创建控件索引，可以随时调用getControl
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        // 确认按钮点击事件；
        if("btnok".equals(key)){
            // The JSON is parsed again here because the nested structure is needed; each node gets
            // a "selected" list that getFieldConditionData later reads.
            String filterParams = (String) this.getView().getFormShowParameter().getCustomParam("entityNeedDownFiled");
            Map<String, Map<String, Object>> entityNeedDownFiled = JSONObject.parseObject(filterParams, new TypeReference<Map<String, Map<String, Object>>>() {
            });
            for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = entityNeedDownFiled.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                for (Iterator<Map.Entry<String, Object>> iterator1 = next.getValue().entrySet().iterator(); iterator1.hasNext(); ) {
                    Map.Entry<String, Object> entry1 = iterator1.next();

                    Map<String, Object> entry2Value = (Map<String, Object>)entry1.getValue();
                    String id = (String)entry2Value.get("id");

                    // 二级节点本身带id时，直接取该字段的选中值
                    if(StringUtils.isNotEmpty(id)){
                        // For a node with an id, the model field is entity_field, e.g. e1_f1, and
                        // its rows are reduced to their fbasedataid_id values; an empty selection
                        // stores an empty list.
                        String name = next.getKey().concat("_").concat(entry1.getKey());
                        MulBasedataDynamicObjectCollection details = (MulBasedataDynamicObjectCollection)this.getModel().getValue(name);
                        List<Object> ids = details.stream().map(de -> de.get("fbasedataid_id")).collect(Collectors.toList());
                        entry2Value.put("selected",ids);
                    }else {
                        // 否则逐个取三级节点对应字段的选中值
                        for (Iterator<Map.Entry<String, Object>> iterator2 = entry2Value.entrySet().iterator(); iterator2.hasNext(); ) {
                            Map.Entry<String, Object> entry3 = iterator2.next();

                            Map<String, Object> entry3Value = (Map)entry3.getValue();
                            // For a node without an id, each child is read from
                            // entity_field_child, e.g. e1_f2_s1, and gets its own selected list.
                            String name = next.getKey().concat("_").concat(entry1.getKey()).concat("_").concat(entry3.getKey());
                            MulBasedataDynamicObjectCollection details = (MulBasedataDynamicObjectCollection)this.getModel().getValue(name);
                            List<Object> ids = details.stream().map(de -> de.get("fbasedataid_id")).collect(Collectors.toList());
                            entry3Value.put("selected",ids);
                        }
                    }
                }
            }
            //下载数据模板
            Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
            // The request carries the template, form, app, import plugin and external plugin
            // parameters exactly as they were passed to this dialog.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("tplId",tplId);
            map.put("formId", this.getView().getFormShowParameter().getCustomParam("formId"));
            map.put("appId", this.getView().getFormShowParameter().getAppId());
            map.put("importPlugin", this.getView().getFormShowParameter().getCustomParam("importPlugin"));
            //外部插件参数集合
            map.put("extParam",this.getView().getFormShowParameter().getCustomParam("extParam"));
            // The service receives base data rows grouped by entity and then by field, not raw
            // ids.
            Map<String, Map<String, DynamicObject[]>> conditionDataMap = getFieldConditionData(entityNeedDownFiled);
            String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
            // genStandardTpl is called through the dispatch service on the app routed from the
            // service app id; on failure its message is shown and the dialog stays open.
            Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
                ITemplateService.class.getSimpleName(), "genStandardTpl", new Object[]{map,conditionDataMap});
            if(!result.isSuccess()){
                this.getView().showErrorNotification(result.getMsg());
                return;
            }
            // On success the result data is used as the string passed to download, and then the
            // dialog closes.
            this.getView().download((String) result.getData());
            this.getView().close();
        }
    }

    /**
     * 根据标识，名称构建AP
     */
    private FlexPanelAp addBasedataField(String key,String displayName){
        // 生成ap 创建一个多选基础资料过滤控件
        FieldAp fieldAp2 = new FieldAp();
        fieldAp2.setKey(key);
        fieldAp2.setName(new LocaleString(displayName));
        MulBasedataField field = new MulBasedataField();
        field.setBaseEntityId(key);
        fieldAp2.setField(field);
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("tempAp");
        headPanelAp.getItems().add(fieldAp2);
        return headPanelAp;
    }

    /**
     * 参数列表为空时，从页面参数解析生成
     */
    private void getEntityNeedDownFiled(){
        // Parses only while the list is empty, so a parameter with no entries is parsed again on
        // every call.
        if(listPramas.size() == 0){
            String filterParams = (String) this.getView().getFormShowParameter().getCustomParam("entityNeedDownFiled");
            // 将页面的需要下载的数据进行解析转换成对应的参数列表
            listPramas = parseFilterCondition(filterParams);
        }

    }

    /**
     * 解析传递过来的参数，返回对应的参数的集合，用来构建我们的列表项
     */
    private List<Map<String,String>> parseFilterCondition(String filterParams){
        // Example: {e1:{f1:{id:A,name:N},f2:{s1:{id:B,name:M}}}} yields item e1_f1 with id A and
        // item e1_f2_s1 with id B. A second-level node with a non-empty id becomes one item;
        // otherwise every entry under it is treated as a child node with its own id and name.
        List<Map<String,String>> list = new LinkedList<>();
        Map<String, Map<String, Object>> entityNeedDownFiled = JSONObject.parseObject(filterParams, new TypeReference<Map<String, Map<String, Object>>>() {
        });
        for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = entityNeedDownFiled.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            for (Iterator<Map.Entry<String, Object>> iterator1 = next.getValue().entrySet().iterator(); iterator1.hasNext(); ) {
                Map.Entry<String, Object> entry1 = iterator1.next();

                Map<String, Object> entry2Value = (Map<String, Object>)entry1.getValue();
                String id = (String)entry2Value.get("id");

                // 二级节点本身带id时，直接作为一个列表项
                if(StringUtils.isNotEmpty(id)){
                    list.add(fillAttrInfo(next.getKey().concat("_").concat(entry1.getKey()),(String) entry2Value.get("id"),(String)entry2Value.get("name")));
                }else {
                    // 否则每个三级节点各作为一个列表项
                    for (Iterator<Map.Entry<String, Object>> iterator2 = entry2Value.entrySet().iterator(); iterator2.hasNext(); ) {
                        Map.Entry<String, Object> entry3 = iterator2.next();

                        Map<String, Object> entry3Value = (Map)entry3.getValue();
                        list.add(fillAttrInfo(next.getKey().concat("_").concat(entry1.getKey()).concat("_").concat(entry3.getKey()),(String) entry3Value.get("id"),(String)entry3Value.get("name")));
                    }
                }
            }
        }
        return list;
    }

    /**
     * 填充属性信息
     */
    private Map<String,String> fillAttrInfo(String key,String id,String name){
        Map<String,String> itemVal = Maps.newHashMapWithExpectedSize(3);
        itemVal.put("key",key);
        itemVal.put("id",id);
        itemVal.put("name",name);
        return itemVal;
    }

    /**
     * 根据选中的值查询各字段对应的基础资料数据
     */
    private Map<String, Map<String, DynamicObject[]>> getFieldConditionData(Map<String, Map<String, Object>> param) {
        Map<String, Map<String, DynamicObject[]>> map = Maps.newHashMapWithExpectedSize(1);
        for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = param.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(next.getKey());
            // 每个实体一个Map，存放其各字段对应的基础资料数据
            Map<String, DynamicObject[]> enitytMap = Maps.newHashMapWithExpectedSize(next.getValue().size());
            map.put(next.getKey(),enitytMap);
            for (Iterator<Map.Entry<String, Object>> iterator1 = next.getValue().entrySet().iterator(); iterator1.hasNext(); ) {
                // 字段标识与其配置
                Map.Entry<String, Object> entry = iterator1.next();
                // The queried base data is the one referenced by the entity's own field property,
                // which must implement IBasedataField.
                DynamicProperty property = entityType.getProperty(entry.getKey());
                // 取字段引用的基础资料
                IBasedataField prop = (IBasedataField) property;
                Map<String, Object> entry2Value = (Map<String,Object>)entry.getValue();
                String entityId = prop.getBaseEntityId();
                Map<String, List<Object>> filterParams = Maps.newHashMapWithExpectedSize(6);
                // A "selected" key exists only for nodes that had an id in click; an empty
                // selection there adds no entry for the field.
                if(entry2Value.containsKey("selected")){
                    List<Object> ids = (List<Object>)entry2Value.get("selected");
                    if(CollectionUtils.isNotEmpty(ids)){
                        filterParams.put("id", ids);
                        enitytMap.put(entry.getKey(),loadBdDataByCondition(entityId, filterParams));
                    }
                }else {
                    // 每个三级节点的选中值作为以其标识为字段的过滤条件
                    for (Iterator<Map.Entry<String, Object>> iterator2 = entry2Value.entrySet().iterator(); iterator2.hasNext(); ) {
                        Map.Entry<String, Object> entry3 = iterator2.next();
                        Map<String, Object> entry3Value = (Map<String,Object>)entry3.getValue();
                        List<Object> ids = (List<Object>)entry3Value.get("selected");
                        if(CollectionUtils.isNotEmpty(ids)){
                            filterParams.put(entry3.getKey(), ids);
                        }
                    }
                    enitytMap.put(entry.getKey(),loadBdDataByCondition(entityId, filterParams));
                }
            }
        }

        return map;
    }

    /**
     * 基础资料动态构建取数
     */
    public DynamicObject[] loadBdDataByCondition(String bdId, Map<String, List<Object>> ids){
        // 基础资料name，number的字段拼接
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdId);
        String nameField = (String)bdMainProp.get("name");
        String numberField = (String)bdMainProp.get("number");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bdId);

        Iterator<Map.Entry<String, List<Object>>> iterator = ids.entrySet().iterator();
        // Every condition is ANDed onto 1 = 1, so an empty map matches every row; for example
        // {"id":[1,2]} becomes 1 = 1 and id in (1,2).
        QFilter qFilter = new QFilter("1", "=", 1);
        while (iterator.hasNext()){
            Map.Entry<String, List<Object>> next = iterator.next();
            if(CollectionUtils.isNotEmpty(next.getValue())){
                qFilter.and(next.getKey(), "in", next.getValue());
            }
        }
        String selectFields = "id," + nameField + "," + numberField;
        DynamicObject[] collection = helper.queryOriginalArray(selectFields, new QFilter[] {qFilter});
        return collection;
    }
}
