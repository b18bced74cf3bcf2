/*
 * Hosts one tab per entity for editing field styles and gathers the results when OK is pressed.
 * afterCreateNewData reads the entityFieldMap custom parameter, adds a tab page "tab_" +
 * tabPageKey for each entity and opens the hies_tplfieldstyle form inside it with that entity's
 * fields, style and merge settings. On OK, beforeClick finds each child view again through a local
 * cache entry keyed by root page id plus tabPageKey. From each report-view child it collects the
 * style JSON, the field order and the field merge, each keyed by tabPageKey, and returns them to
 * the parent.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.hr.hies.business.FieldStyleServiceHelper;
import kd.hr.impt.common.LocalCacheHelper;

import org.apache.commons.lang3.StringUtils;

public class FieldStyleFormPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log LOGGER = LogFactory.getLog(FieldStyleFormPlugin.class);
    /**
     * 注册界面事件监听
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[] {"btnok"});
    }

    /**
     * 事件监听
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String operationKey = ((Button)evt.getSource()).getOperationKey();
        // Only the button whose operation key is btnok triggers collection; other buttons return
        // nothing.
        if (operationKey != null && operationKey.equals("btnok")) {// 点击确定时处理，返回字段样式、字段排序与字段分组
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Each key of this map is a JSON object carrying tabPageKey, and tabPageName when the
            // tabs are built; each value is that entity's selected fields.
            JSONObject fields = (JSONObject)JSON.parse(customParams.get("entityFieldMap").toString());
            JSONObject returnData = new JSONObject();
            JSONObject fieldStyle = new JSONObject();
            // 各页签的字段排序信息
            JSONObject fieldOrder = new JSONObject();
            // 各页签的字段分组信息
            JSONObject fieldMerge = new JSONObject();
            if (fields != null) {
                for (Map.Entry entry : fields.entrySet()) {
                    String tabPageKey = ((JSONObject)entry.getKey()).getString("tabPageKey");
                    // 获取缓存中页签对应的pageId
                    String pageId =
                        (String)LocalCacheHelper.getLocalCache().get(getView().getFormShowParameter().getRootPageId() + tabPageKey);
                    LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),pageId:{}", pageId);
                    // 仅处理报表界面，其他界面跳过
                    FormView tabView = (FormView)SessionManager.getCurrent().getViewNoPlugin(pageId);
                    // A tab whose child is not a report view is left out of all three result maps.
                    if (tabView instanceof ReportView) {
                        LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),customParams:{}", tabView.getPageCache().get("customParams"));
                        // 获取字段样式
                        fieldStyle.put(tabPageKey, JSONObject.parseObject(tabView.getPageCache().get(tabPageKey)));
                        // 获取字段排序集合
                        String fieldOrderString = tabView.getPageCache().get(tabPageKey + "#order");
                        LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),tabPageKey:{},fieldOrderString:{}", tabPageKey, fieldOrderString);
                        // When the child recorded no order under tabPageKey + "#order", the order
                        // is rebuilt from the child's original fields parameter through
                        // getStoredFields and serialized, so each report tab gets an order string.
                        if (StringUtils.isBlank(fieldOrderString)) {
                            fieldOrder.put(tabPageKey,
                                JSONObject.toJSONString(FieldStyleServiceHelper.getStoredFields((JSONObject)tabView.getFormShowParameter()
                                    .getCustomParams().get("fields"))));
                        } else {
                            fieldOrder.put(tabPageKey, fieldOrderString);
                        }
                        // 获取字段分组
                        Object merge = ((ReportView)tabView).getQueryParam().getCustomParam().get("fieldmerge");
                        // A JSONObject is stored in its string form; any other value, null
                        // included, is stored as it is.
                        if (merge instanceof JSONObject) {
                            fieldMerge.put(tabPageKey, merge.toString());
                        } else {
                            fieldMerge.put(tabPageKey, merge);
                        }
                    }
                }
            }
            // The three maps are returned even when empty, for example when entityFieldMap holds
            // no report tabs.
            returnData.put("fieldstyle", fieldStyle);
            returnData.put("fieldorder", fieldOrder);
            returnData.put("fieldmerge", fieldMerge);
            LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),returnData:{}", returnData);
            // 将结果返回给父界面
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("FieldStyleFormPlugin.afterCreateNewData(),customParams:{}", customParams);
        // 已选字段
        Map<String, Object> fields =
            (Map<String, Object>)JSONObject.parseObject(customParams.get("entityFieldMap").toString(), LinkedHashMap.class);
        if (fields != null) {
            Container container = (Container)this.getView().getControl("tabap");
            // 遍历实体
            for (Map.Entry entry : fields.entrySet()) {
                String tabPageKey = ((JSONObject)entry.getKey()).getString("tabPageKey");
                String tabPageName = ((JSONObject)entry.getKey()).getString("tabPageName");

                TabPageAp tabPageAp = new TabPageAp();
                // The tab's id and key share the "tab_" prefix, and the same string is the target
                // key below, so the child form lands in this tab.
                tabPageAp.setId("tab_" + tabPageKey);
                tabPageAp.setKey("tab_" + tabPageKey);
                tabPageAp.setName(new LocaleString(tabPageName));
                container.addControls(Collections.singletonList(tabPageAp.createControl()));

                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("formId", "hies_tplfieldstyle");
                param.put("entityNumber", tabPageKey);
                param.put("entityName", tabPageName);
                param.put("fields", entry.getValue());
                // Template type and the full field style are passed whole; only the merge setting
                // is narrowed to this entity.
                param.put("tmpltype", customParams.get("tmpltype"));

                param.put("fieldstyle", customParams.get("fieldstyle"));
                // The parent's fieldmerge is a JSON object keyed by tabPageKey; only this entity's
                // entry is forwarded, and nothing is passed when fieldmerge is absent or blank.
                if (customParams.get("fieldmerge") != null && StringUtils.isNotBlank(customParams.get("fieldmerge").toString()))
                    param.put("fieldmerge", JSONObject.parseObject(customParams.get("fieldmerge").toString()).getString(tabPageKey));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                // 容器模式
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("tab_" + tabPageKey);
                this.getView().showForm(showParameter);
            }
        }
    }
}
