/*
 * Lets a user style the header row and content row of each field in a preview grid, merge header
 * columns into named groups and reorder columns, keeping every edit in the page cache.
 * beforeBindData must run first: it copies the show parameters into the cached "customParams"
 * entry, fills the field-name maps and seeds the per-field style map stored under the entity
 * number. Button clicks, font edits and color dialogs each read the focused grid cell, change one
 * FieldStyle in that map, write it back through putFieldStyleCache and rebuild the grid CSS.
 * Merge, rename and column-move requests arrive from the "fieldstyle" custom control through
 * customEvent and dialog callbacks, and beforeQuery hands the cached parameters to the report
 * query.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.hr.hies.business.FieldStyleServiceHelper;
import kd.hr.hies.common.dto.FieldStyle;
import kd.hr.impt.common.LocalCacheHelper;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.apache.commons.lang3.StringUtils;

/**
 * The style map cached under the entity number has the shape {fieldKey: {"header": FieldStyle,
 * "content": FieldStyle}}; a focused grid row of 2 selects "content", any other row selects
 * "header".
 */
public class FieldStyleReportFormPlugin extends AbstractReportFormPlugin implements ClickListener, CellClickListener {
    private static final Log LOGGER = LogFactory.getLog(FieldStyleReportFormPlugin.class);
    /**
     * Close-callback id of the dialog that renames an existing merge group.
     */
    private static final String GROUP_NAME_CLOSECALLBACK = "editGroupName_closeCallBack";
    /**
     * Close-callback id of the dialog that names a new merge; closedCallBack treats any other id
     * as the color palette, whose id is the color button key.
     */
    private static final String BEFORE_GROUP_NAME_CLOSECALLBACK = "beforeGroupName_closeCallBack";
    /**
     * Encodes the generated CSS text, as UTF-8 bytes, into the Base64 string sent as "cstyles"
     * control metadata.
     */
    private final Base64.Encoder encoder = Base64.getEncoder();

    @Override
    public void registerListener(EventObject eventObject){
        super.registerListener(eventObject);
        this.addClickListeners("bold","italic","foregroundcolor","colorchoose","backgroundcolor","bgcolorchoose"
                ,"left","center","right","merge","cancelmerge","cancelallmerge");
        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        reportList.addCellClickListener(this);
    }

    @Override
    public void click(EventObject evt){
        String key = ((Button)evt.getSource()).getKey();
        switch (key){
            case "colorchoose":
                showColorChooseForm("foregroundcolor");
                break;
            case "bgcolorchoose":
                showColorChooseForm("backgroundcolor");
                break;
            case "merge":
            case "cancelmerge":
                mergeClick(key);
                break;
            case "cancelallmerge":
                cancelAllMergeClick();
                break;
            default:
                fieldStyleClick(evt);
                break;
        }
    }

    /**
     * Bold and italic toggle between their value and "normal", alignment buttons set a fixed
     * value, and the two color buttons apply the color last picked in the palette. The style is a
     * copy read from the cache, so the change counts only once putFieldStyleCache stores it.
     */
    private void fieldStyleClick(EventObject evt){
        JSONObject fieldStyleMap = this.getAllStyleCacheByEntityNum();
        FieldStyle fieldStyle = this.getFieldStyleCache(fieldStyleMap);
        switch (((Button)evt.getSource()).getKey()){
            case "bold":
                if ("bolder".equals(fieldStyle.getFontWeight())){
                    fieldStyle.setFontWeight("normal");
                }else {
                    fieldStyle.setFontWeight("bolder");
                }
                break;
            case "italic":
                if ("italic".equals(fieldStyle.getFontStyle())){
                    fieldStyle.setFontStyle("normal");
                }else {
                    fieldStyle.setFontStyle("italic");
                }
                break;
            case "left":
                fieldStyle.setTextAlign("left");
                break;
            case "center":
                fieldStyle.setTextAlign("center");
                break;
            case "right":
                fieldStyle.setTextAlign("right");
                break;
            // Without an earlier palette choice on this page, both color buttons fall back to the
            // same default value.
            case "foregroundcolor":
                if (this.getPageCache().get("curFontColor") == null){
                    fieldStyle.setColor("#212121ff");
                }else {
                    fieldStyle.setColor(this.getPageCache().get("curFontColor"));
                }
                break;
            case "backgroundcolor":
                if (this.getPageCache().get("curBDColor") == null){
                    fieldStyle.setBackgroundColor("#212121ff");
                }else {
                    fieldStyle.setBackgroundColor(this.getPageCache().get("curBDColor"));
                }
                break;
            default:break;
        }
        this.putFieldStyleCache(fieldStyle, fieldStyleMap);
        this.setValueGlobalFieldStyle();
    }

    private void mergeClick(String clickKey){
        // The key itself, "merge" or "cancelmerge", is the action sent to the custom control; no
        // grid or cache state changes here.
        this.sendDataToCusControl(clickKey);
    }

    private void cancelAllMergeClick() {
        // The callback id must match the one checked in confirmCallBack.
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("cancelAllMergeClick", this);
        this.getView().showConfirm(ResManager.loadKDString("确定取消全部表头合并吗？", "FieldStyleReportFormPlugin_0", "hrmp-hies-import", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        if (actionId.equals("cancelAllMergeClick") && event.getResult() == MessageBoxResult.Yes){
            Map<String,Object> customParams = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
            customParams.remove("fieldmerge");
            this.getPageCache().put("customParams", JSONObject.toJSONString(customParams));
            this.getView().refresh();
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject){
        try {
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // customParams is cast to JSONObject below, so the show parameters must be a
            // JSONObject with a "fields" object keyed by field key.
            String entityNumber = (String) customParams.get("entityNumber");
            String templateType = (String) customParams.get("tmpltype");
            // 无合并字段时隐藏取消合并按钮
            this.hideButton(customParams);
            // 导入模板时隐藏合并相关按钮
            if ("IMPT".equalsIgnoreCase(templateType)){
                this.getView().setVisible(Boolean.FALSE, "merge", "cancelmerge", "cancelallmerge");
            }
            // Sends the custom control its tab key with an empty action key.
            this.sendDataToCusControl("");
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            // The font list comes from the font families available to the server's JVM, each used
            // as both label and value.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] fontFamilyNames = ge.getAvailableFontFamilyNames();
            List<ComboItem> items = new ArrayList<>(fontFamilyNames.length);
            for (String fontFamilyName : fontFamilyNames) {
                items.add(new ComboItem(new LocaleString(fontFamilyName), fontFamilyName));
            }
            ComboEdit fontfamily = (ComboEdit) this.getControl("fontfamily");
            fontfamily.setComboItems(items);
            this.getView().getModel().setValue("fontfamily", ResManager.loadKDString("宋体","FieldStyleReportFormPlugin_5",
                    "hrmp-hies-import", new Object[0]));
            // Records this page id in the shared local cache under the root page id followed by
            // the entity number; putFieldStyleCache refreshes the same entry.
            LocalCacheHelper.getLocalCache().put(this.getView().getFormShowParameter().getRootPageId() + entityNumber, this.getView().getPageId());
            // Must run before the style map is cached, because constructCustomStyles reads the
            // name maps it stores to skip fields that no longer exist.
            handleFieldContent();
            JSONObject jsonObject = ((JSONObject) customParams).getJSONObject("fieldstyle");
            // Saved styles are used only when "fieldstyle" holds a non-blank, non-"{}" entry for
            // this entity; otherwise every field starts from the global style.
            if (jsonObject != null && jsonObject.size() > 0 ){
                String fieldStyleJson = jsonObject.getString(entityNumber);
                if (StringUtils.isNotBlank(fieldStyleJson) && !fieldStyleJson.equalsIgnoreCase("{}")){
                    JSONObject globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
                    JSONObject fieldStyleMap = JSONObject.parseObject(fieldStyleJson);
                    JSONObject fields = ((JSONObject) customParams).getJSONObject("fields");
                    Set<String> fieldStyleMapKeys = fieldStyleMap.keySet();
                    Set<String> fieldsKeys = fields.keySet();
                    // Fields that have no saved style take the global style, each its own copy as
                    // in initGlobalFieldStyle.
                    fieldsKeys.stream().filter(key -> !fieldStyleMapKeys.contains(key))
                            .forEach(field -> fieldStyleMap.put(field, globalFieldStyle == null ? null : globalFieldStyle.clone()));
                    // A null style makes putFieldStyleCache store the whole map without needing a
                    // focused cell.
                    this.putFieldStyleCache(null, fieldStyleMap);
                }else {
                    this.initGlobalFieldStyle(customParams);
                }
            }else {
                this.initGlobalFieldStyle(customParams);
            }
            // Merge group keys are comma-joined field keys; fields no longer in "fields" are
            // removed from each key, e.g. "a,b,c" with b gone becomes "a,c". If two keys reduce to
            // the same text, only the later value is kept.
            JSONObject mergeJson = ((JSONObject) customParams).getJSONObject("fieldmerge");
            if (mergeJson != null) {
                JSONObject fieldJson = ((JSONObject) customParams).getJSONObject("fields");

                JSONObject mergeJsonTemp = new JSONObject();
                mergeJson.forEach((key, value) -> {
                    mergeJsonTemp.put(Arrays.stream(key.split(",")).filter(fieldJson::containsKey)
                            .collect(Collectors.joining(",")), value);
                });

                customParams.put("fieldmerge", mergeJsonTemp);
            }
            // Every later handler reads and rewrites this cached copy rather than the show
            // parameters.
            this.getPageCache().put("customParams", JSONObject.toJSONString(customParams));
        }catch (Exception exception){
            LOGGER.error("FieldStyleReportFormPlugin.beforeBindData() Error:", exception);
        }
    }

    /**
     * Gives every field its own clone of the global style; when there is no global style nothing
     * is cached, and the style map starts empty at the first edit.
     */
    private void initGlobalFieldStyle(Map<String, Object> customParams){
        JSONObject globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
        if (globalFieldStyle != null){
            Set<String> fields = ((JSONObject) customParams).getJSONObject("fields").keySet();
            JSONObject styleMap = new JSONObject(fields.size());
            fields.forEach(field -> styleMap.put(field, globalFieldStyle.clone()));
            this.putFieldStyleCache(null, styleMap);
        }
    }


    /**
     * Shows the two cancel buttons only while at least one merge group exists.
     */
    private void hideButton(Map<String, Object> customParams){
        if (!this.isHasMergeField(customParams)){
            this.getView().setVisible(Boolean.FALSE, "cancelmerge", "cancelallmerge");
        }else {
            this.getView().setVisible(Boolean.TRUE, "cancelmerge", "cancelallmerge");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject){
        super.afterBindData(eventObject);
        Map<String, Object> map = new HashMap<>();
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("reportlistap", map);
        this.getView().setVisible(Boolean.TRUE, "reportlistap");
        this.getView().refresh();
    }

    /**
     * With a style, stores it under the focused field and row part, creating the field entry when
     * missing; with no focused field it returns before caching anything. With null, it stores the
     * given map as is. In both cached cases it then rebuilds the CSS and re-registers the page id.
     */
    private void putFieldStyleCache(FieldStyle fieldStyle, JSONObject fieldStyleMap){
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        if (fieldStyle != null){
            ReportList reportList = (ReportList)this.getControl("reportlistap");
            AbstractGrid.GridState gridState = reportList.getEntryState();
            String focusField = gridState.getFocusField();
            int focusRow = gridState.getFocusRow();
            if (StringUtils.isBlank(focusField)){
                return;
            }
            // Same row-to-part rule as getFieldStyleCache, so a read followed by a write hits the
            // same entry.
            String fieldContentKey = focusRow == 2 ? "content" : "header";
            JSONObject stringFieldStyleMap = fieldStyleMap.getJSONObject(focusField);
            if (stringFieldStyleMap == null){
                stringFieldStyleMap = new JSONObject();
                stringFieldStyleMap.put(fieldContentKey, fieldStyle);
                fieldStyleMap.put(focusField, stringFieldStyleMap);
            }else {
                fieldStyleMap.getJSONObject(focusField).put(fieldContentKey, fieldStyle);
            }
        }
        this.getPageCache().put(entityNumber, fieldStyleMap.toJSONString());

        this.constructCustomStyles(fieldStyleMap);
        LocalCacheHelper.getLocalCache().put(this.getView().getFormShowParameter().getRootPageId() + entityNumber, this.getView().getPageId());
    }

    /**
     * 设置外层单据分录的全局样式
     */
    private void setValueGlobalFieldStyle(){
        // Acts only when the parent form is "hies_diaesysparam": the cached "globalfieldstyle"
        // text is wrapped as {"globalfieldstyle": ...} into the parent's field of the same name,
        // and sendFormAction pushes the parent's change to its client.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && "hies_diaesysparam".equals(parentView.getEntityId())){
            JSONObject fieldStyle = new JSONObject();
            fieldStyle.put("globalfieldstyle", JSON.parseObject(this.getPageCache().get("globalfieldstyle")));
            this.getView().getParentView().getModel().setValue("globalfieldstyle", fieldStyle.toJSONString());
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Builds one CSS text for the whole grid and sends it Base64-encoded as "cstyles" to the
     * "fieldstyleflex" control. The text sits inside a JSON string {"type":0,"content":"..."}, and
     * each field part becomes a rule keyed on data-code and data-rowindex.
     */
    private void constructCustomStyles(JSONObject fieldStyle){
        try {
            Map<String, String> numberToContent = JSONObject.parseObject(this.getPageCache().get("numberToContent"), Map.class);
            Map<String, String> numberToName = JSONObject.parseObject(this.getPageCache().get("numberToName"), Map.class);
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object customParam = customParams.get("isSysParamsPage");
            StringBuilder defaultStyle = new StringBuilder("{\"type\":0,\"content\":\"");
            // The header height is doubled, 40px instead of 20px, when a merge group exists.
            if (this.isHasMergeField(customParams)){
                defaultStyle.append("$ .ag-header{height: 40px !important; min-height: 40px !important;}");
            }else {
                defaultStyle.append("$ .ag-header{height: 20px !important; min-height: 20px !important;}");
            }
            // The pivot bar is hidden only when "isSysParamsPage" is true.
            if (Objects.nonNull(customParam) && (Boolean) customParam){
                defaultStyle.append("$ .ag-pivot-off{display: none;}");
            }
            Map<String, Map<String, FieldStyle>> fieldStyleMap = null;
            // A style object shared by several fields, such as the global style's copies, is
            // serialized with references expanded, so every field gets its own FieldStyle and
            // its own " !important" below. On any failure the parse is retried with
            // circular-reference detection disabled on both sides.
            try {
                fieldStyleMap = JSONObject.parseObject(fieldStyle.toString(SerializerFeature.DisableCircularReferenceDetect), new TypeReference<Map<String, Map<String, FieldStyle>>>() {}, new Feature[0]);
            }catch (Throwable e){
                LOGGER.warn(e.getMessage());
                fieldStyleMap = JSONObject.parseObject(fieldStyle.toString(SerializerFeature.DisableCircularReferenceDetect), new TypeReference<Map<String, Map<String, FieldStyle>>>() {},
                        Feature.DisableCircularReferenceDetect);
            }
            for (Map.Entry<String, Map<String, FieldStyle>> entry : fieldStyleMap.entrySet()) {
                String key = entry.getKey();
                Map<String, FieldStyle> value = entry.getValue();
                for (Map.Entry<String, FieldStyle> styleEntry : value.entrySet()) {
                    // The "content" part styles grid row index 1 and the "header" part row index
                    // 0.
                    int dataRowIndex = "content".equals(styleEntry.getKey()) ? 1 : 0;
                    FieldStyle style = styleEntry.getValue();
                    // 字段不存在已删除
                    if (numberToContent.get(key) == null && numberToName.get(key) == null) {
                        continue;
                    }
                    if (style.getBackgroundColor() != null){
                        style.setBackgroundColor(style.getBackgroundColor() + " !important");
                    }else {
                        style.setBackgroundColor("rgba(255@255@255@0.1) !important");
                    }
                    // The style is serialized as JSON and then turned into a CSS block by removing
                    // quotes, turning commas into semicolons and "@" into commas, so a text such
                    // as {"a":"x","b":"y"} becomes {a:x;b:y}.
                    String customStyles = "#reportlistap td[data-role=table-cell][data-code=" + key + "][data-rowindex='" + dataRowIndex + "']" + SerializationUtils.toJsonString(style);
                    // Alignment also gets a separate rule on the cell's inner div.
                    if (StringUtils.isNotBlank(style.getTextAlign())){
                        customStyles += "#reportlistap td[data-role=table-cell][data-code=" + key + "][data-rowindex='" + dataRowIndex + "'] > div{text-align: " + style.getTextAlign() + "}";
                    }
                    defaultStyle.append(customStyles.replaceAll("\"", "")
                            .replaceAll(",",";")
                            .replaceAll("@", ","));
                }
            }
            // Each appended rule ends with "}", so the last character is always a brace; it is
            // dropped and written back followed by the quote and brace that close the content
            // string and the outer object.
            defaultStyle = new StringBuilder(defaultStyle.substring(0, defaultStyle.length() - 1))
                    .append("}\"}");
            HashMap<String, Object> ctl = new HashMap<>();
            ctl.put("cstyles", encoder.encodeToString(defaultStyle.toString().getBytes(StandardCharsets.UTF_8)));
            this.getView().updateControlMetadata("fieldstyleflex", ctl);
        }catch (Exception exception){
            LOGGER.error("FieldStyleReportFormPlugin_constructCustomStyles() error:", exception);
        }
    }

    // 是否有合并字段
    private boolean isHasMergeField(Map<String,Object> customParams){
        // Reads the cached parameters when they exist; before beforeBindData caches them, it falls
        // back to the given parameters and checks only that "fieldmerge" is present. In the cache
        // "fieldmerge" may be a nested object or a JSON string, so it is turned into text and
        // parsed, and an empty map counts as no merge.
        Map<String, Object> customParamsCache = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
        boolean flag;
        if (customParamsCache == null){
            Object mergeJson = customParams.get("fieldmerge");
            if (mergeJson != null){
                flag = true;
            }else {
                flag = false;
            }
        }else {
            Object mergeFieldToGroupName = customParamsCache.get("fieldmerge");
            if (Objects.nonNull(mergeFieldToGroupName) && JSONObject.parseObject(customParamsCache.get("fieldmerge").toString(), 
                    LinkedHashMap.class).size() > 0){
                flag = true;
            }else {
                flag = false;
            }
        }
        return flag;
    }


    /**
     * Opens the palette dialog modally; its close-callback id is the color key, "foregroundcolor"
     * or "backgroundcolor", which colorChooseCallBack uses to choose between font and background.
     */
    private void showColorChooseForm(String closeCallBackKey){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hies_colorpalette");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns "fieldKey#name", using the field's "fieldcontent" for grid row 2 and "fieldname"
     * otherwise, or "" when no cell is focused or the field is not in "fields".
     * colorChooseCallBack uses it only to check that such a field is focused.
     */
    private String getCacheKey(){
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        AbstractGrid.GridState gridState = reportList.getEntryState();
        String focusField = gridState.getFocusField();
        int focusRow = gridState.getFocusRow();
        if (StringUtils.isBlank(focusField)){
            return "";
        }
        Map<String,Object> customParams = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
        JSONObject fields = (JSONObject)customParams.get("fields");
        JSONObject focusFieldJson = fields.getJSONObject(focusField);
        if (focusFieldJson == null){
            return "";
        }
        String fieldName = focusRow == 2 ? focusFieldJson.getString("fieldcontent") : focusFieldJson.getString("fieldname");
        return StringUtils.isBlank(focusField) ? "" : focusField + "#" + fieldName;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs){
        JSONObject fieldStyleMap = this.getAllStyleCacheByEntityNum();
        FieldStyle fieldStyle = this.getFieldStyleCache(fieldStyleMap);
        String key = propertyChangedArgs.getProperty().getName();
        if ("fontfamily" .equals(key)){
            if (this.getModel().getValue("fontfamily") != null){
                fieldStyle.setFontFamily(this.getModel().getValue("fontfamily").toString());
            }
        }else if ("fontsize".equals(key)){
            if (this.getModel().getValue("fontsize") != null){
                fieldStyle.setFontSize(this.getModel().getValue("fontsize").toString());
            }
        }
        this.putFieldStyleCache(fieldStyle, fieldStyleMap);
        this.setValueGlobalFieldStyle();
    }

    /**
     * Returns a new, empty FieldStyle when no cell is focused or the focused field part has no
     * saved style; otherwise it parses a fresh copy from the stored JSON, so changes reach the
     * cache only through putFieldStyleCache.
     */
    private FieldStyle getFieldStyleCache(JSONObject fieldStyleMap){
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        AbstractGrid.GridState gridState = reportList.getEntryState();
        String focusField = gridState.getFocusField();
        int focusRow = gridState.getFocusRow();
        if (StringUtils.isBlank(focusField)){
            return new FieldStyle();
        }
        String fieldContentKey = focusRow == 2 ? "content" : "header";
        if (fieldStyleMap.get(focusField) == null){
            return new FieldStyle();
        }else {
            if (fieldStyleMap.getJSONObject(focusField).get(fieldContentKey) == null){
                return new FieldStyle();
            }
        }
        return JSONObject.parseObject(fieldStyleMap.getJSONObject(focusField).getString(fieldContentKey),new TypeReference<FieldStyle>() {}, new Feature[0]);
    }


    /**
     * The style map is cached as JSON text under the bare entity number; a missing entry gives an
     * empty map.
     */
    private JSONObject getAllStyleCacheByEntityNum(){
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        JSONObject fieldStyleMap;
        if (this.getPageCache().get(customParam) == null){
            fieldStyleMap = new JSONObject();
        }else {
            fieldStyleMap = JSONObject.parseObject(this.getPageCache().get(customParam));
        }
        return fieldStyleMap;
    }

    /**
     * Fills in "fieldcontent" as the field name plus a localized suffix when it is absent, and a
     * missing name becomes one space. The resulting key-to-content and key-to-name maps are cached
     * for constructCustomStyles, which skips fields found in neither.
     */
    private void handleFieldContent(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject fields = (JSONObject) customParams.get("fields");
        Map<String,String> numberToContent = new HashMap<>(fields.size());
        Map<String,String> numberToName = new HashMap<>(fields.size());
        fields.forEach((key1,jsonValue) -> {
            if (jsonValue instanceof JSONObject){
                String key = ((JSONObject) jsonValue).getString("fieldname");
                if (key == null){
                    key = " ";
                }
                ((JSONObject) jsonValue).putIfAbsent("fieldcontent", key
                        .concat(ResManager.loadKDString("内容","FieldStyleReportFormPlugin_1",
                                "hrmp-hies-import", new Object[0])));
                numberToContent.put(key1, ((JSONObject) jsonValue).getString("fieldcontent"));
                numberToName.put(key1, key);
            }
        });
        this.getPageCache().put("numberToContent", JSONObject.toJSONString(numberToContent));
        this.getPageCache().put("numberToName", JSONObject.toJSONString(numberToName));
    }

    /**
     * Hands the cached parameters, with the edited field order and merge groups, to the report
     * query in place of the original ones.
     */
    public void beforeQuery(ReportQueryParam queryParam){
        queryParam.setCustomParam((Map<String, Object>)(JSONObject.parseObject(this.getPageCache().get("customParams"),Map.class)));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        // A null return means the dialog closed without data, and nothing changes.
        if (event.getReturnData() == null){
            return;
        }
        if (event.getActionId().equals(GROUP_NAME_CLOSECALLBACK)){
            // 修改合并表头名称
            Map<String, String> returnData = (Map<String, String>) event.getReturnData();
            if (StringUtils.isNotBlank(returnData.get("data"))){
                Map<String, Object> customParams = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
                Map<String,String> mergeFieldToGroupName = JSONObject.parseObject(customParams.get("fieldmerge").toString(), LinkedHashMap.class);
                // "index" is the group's position in the insertion-ordered map, e.g. groups
                // {"a,b":"X","c,d":"Y"} with index "1" and data "Z" give {"a,b":"X","c,d":"Z"}.
                // Parsing into a LinkedHashMap keeps this order across the read and the rewrite.
                mergeFieldToGroupName.put(mergeFieldToGroupName.keySet().toArray(new String[0])[Integer.parseInt(returnData.get("index"))], returnData.get("data"));
                customParams.put("fieldmerge", JSONObject.toJSONString(mergeFieldToGroupName));
                this.getPageCache().put("customParams", JSONObject.toJSONString(customParams));
                this.getView().refresh();
                this.sendDataToCusControl("refresh");
            }
        }else if (event.getActionId().equals(BEFORE_GROUP_NAME_CLOSECALLBACK)){
            // 合并字段
            Map<String, String> returnData = (Map<String, String>) event.getReturnData();
            String data;
            // A blank name from the dialog falls back to a localized default group name.
            if (StringUtils.isNotBlank(returnData.get("data"))){
                data = returnData.get("data");
            }else {
                data = ResManager.loadKDString("表头名称", "FieldStyleReportListDataPlugin_2", "hrmp-hies-import", new Object[0]);
            }
            Map<String, String> mergeFieldToGroupName = new LinkedHashMap<>();
            Map<String, Object> customParams = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
            Object mergeFieldsObject = customParams.get("fieldmerge");
            if (Objects.nonNull(mergeFieldsObject)) {
                mergeFieldToGroupName = JSONObject.parseObject(customParams.get("fieldmerge").toString(), LinkedHashMap.class);
            }
            // The key is the comma-joined field list passed to the dialog by showGroupNamedPage as
            // "mergeFields"; a key that already exists has its name replaced.
            mergeFieldToGroupName.put(returnData.get("mergeFields"), data);
            // With more than one group, groups are reordered to follow the current column order.
            // Each stored field picks the group key whose first field it is.
            if (mergeFieldToGroupName.size() > 1){

                String entityNumber = (String) customParams.get("entityNumber");
                JSONObject fields = (JSONObject)customParams.get("fields");
                List<String> storedField = this.getStoredFields(entityNumber, fields);
                Set<String> mergeFieldToGroupNameKeys = mergeFieldToGroupName.keySet();
                Map<String, String> mergeFieldToGroupNameTemp = new LinkedHashMap<>();

                Map<String, String> finalMergeFieldToGroupName = mergeFieldToGroupName;
                // The trailing comma keeps field "a" from matching a key such as "ab,c". Example:
                // order [c,d,a,b] with groups added as "a,b" then "c,d" gives "c,d" then "a,b"; a
                // group whose first field is not in the stored order is not carried over.
                storedField.stream().map(field -> mergeFieldToGroupNameKeys.stream()
                        .filter(key -> key.concat(",").startsWith(field.concat(","))).findAny())
                        .forEach(any -> {
                            if (any.isPresent()) {
                                String key = any.get();
                                mergeFieldToGroupNameTemp.put(key, finalMergeFieldToGroupName.get(key));
                            }
                        });

                mergeFieldToGroupName.clear();
                mergeFieldToGroupName.putAll(mergeFieldToGroupNameTemp);
            }

            customParams.put("fieldmerge", JSONObject.toJSONString(mergeFieldToGroupName));
            this.getPageCache().put("customParams", JSONObject.toJSONString(customParams));
            LOGGER.info("FieldStyleReportFormPlugin.closedCallBack(),beforeGroupName_closeCallBack:{}", customParams);
            // 重置样式
            this.putFieldStyleCache(null, this.getAllStyleCacheByEntityNum());
            this.hideButton(customParams);
            this.getView().refresh();
            this.sendDataToCusControl("initDblClickEvent");
        }else {
            this.colorChooseCallBack(event);
        }
    }

    /**
     * "transparency" is a percentage mapped to a two-digit hex alpha appended to the color: 50
     * gives 255*50/100 = 127.5, rounded to 128, "80"; 100 gives "ff"; 0 gives "00".
     */
    private void colorChooseCallBack(ClosedCallBackEvent event){
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        String colorvalue = returnData.get("colorvalue");
        int transparency = Integer.parseInt(returnData.get("transparency"));
        float temp = 255 * transparency * 1.0f / 100;
        int round = Math.round(temp);
        // 透明度固定为两位十六进制
        String hexString = String.format("%02x", round);
        // Underlines the palette button with the chosen color.
        String customStyles = "{\"type\":0,\"content\":\"$ { border-bottom: 3px solid " + colorvalue + hexString + ";}\"}";
        // The color is cached even when no cell is focused, so a later plain click on the matching
        // color button applies it.
        if (event.getActionId().equals("foregroundcolor")){
            this.getPageCache().put("curFontColor", colorvalue + hexString);
        }else {
            this.getPageCache().put("curBDColor", colorvalue + hexString);
        }
        String cacheKey = this.getCacheKey();
        // Without a focused field found in "fields", the button keeps its old underline and no
        // style changes.
        if (StringUtils.isBlank(cacheKey)){
            return;
        }
        Map<String, Object> ctl = new HashMap<>();
        ctl.put("cstyles", encoder.encodeToString(customStyles.getBytes(StandardCharsets.UTF_8)));
        // The action id equals the color button key, so the underline goes on the button whose
        // palette was used.
        this.getView().updateControlMetadata(event.getActionId(), ctl);
        JSONObject fieldStyleMap = this.getAllStyleCacheByEntityNum();
        FieldStyle fieldStyle = this.getFieldStyleCache(fieldStyleMap);
        if (event.getActionId().equals("foregroundcolor")){
            fieldStyle.setColor(colorvalue + hexString);
        }else {
            fieldStyle.setBackgroundColor(colorvalue + hexString);
        }
        this.putFieldStyleCache(fieldStyle, fieldStyleMap);
        this.setValueGlobalFieldStyle();
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs){
        try {
            String data = customEventArgs.getEventArgs();
            String eventName = customEventArgs.getEventName();
            LOGGER.info("FieldStyleReportFormPlugin_customEvent(),eventName:{},data:{}", eventName, data);
            switch (eventName){
                case "mergeClick":
                    mergeFields(data);
                    break;
                case "cancelMergeClick":
                    cancelMergeFields(data);
                    break;
                case "editGroupName":
                    showGroupNamedPage(data, GROUP_NAME_CLOSECALLBACK, "");
                    break;
                case "fieldMove":
                    moveColumn(data);
                    break;
                default:break;
            }
        }catch (Exception exception){
            LOGGER.error("FieldStyleReportFormPlugin_customEvent() error:", exception);
            showFieldMoveError();
        }
    }

    /**
     * "index" has the form "position#name", e.g. "1#Group" gives position "1" and current name
     * "Group"; without "#" the name is empty. For a new merge it is "" and the field list travels
     * as "mergeFields".
     */
    private void showGroupNamedPage(String index, String actionId, String mergeFields){
        String[] split  = index.split("#");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_fieldmergenameedit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("index", split[0]);
        showParameter.setCustomParam("value", split.length > 1 ? split[1] : "");
        showParameter.setCustomParam("mergeFields", mergeFields);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);
    }

    /**
     * "data" is a single field key, and the cached parameters need a "fieldmerge" entry here.
     * After a removal the CSS is rebuilt so the header height follows, and the cancel buttons are
     * hidden if no group is left.
     */
    private void cancelMergeFields(String data){
        Map<String, Object> customParams = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
        Map<String,String> mergeFieldToGroupName = JSONObject.parseObject(customParams.get("fieldmerge").toString(), LinkedHashMap.class);
        if (mergeFieldToGroupName != null){
            // Matches whole field keys within the comma-joined group key.
            // Only the first matching group is removed.
            Optional<String> first = mergeFieldToGroupName.keySet().stream().filter(field -> ",".concat(field).concat(",").contains(",".concat(data).concat(","))).findFirst();
            // Example: data "b" matches group "a,b,c" because ",a,b,c," contains ",b,", while data
            // "a" does not match "ab,c".
            if (first.isPresent()){
                mergeFieldToGroupName.remove(first.get());
                customParams.put("fieldmerge", JSONObject.toJSONString(mergeFieldToGroupName));
                this.getPageCache().put("customParams", JSONObject.toJSONString(customParams));
                this.putFieldStyleCache(null, this.getAllStyleCacheByEntityNum());
                this.hideButton(customParams);
                this.getView().refresh();
            }
        }
    }

    /**
     * "mergeFields" is the comma-joined list of selected field keys; a single key only shows a
     * tip. If any selected key already belongs to a group, or the list starts with "header,",
     * nothing happens; otherwise the naming dialog opens and closedCallBack stores the new group.
     */
    private void mergeFields(String mergeFields){
        if (!mergeFields.contains(",")){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要合并的字段，并且合并字段个数不能少于1。","FieldStyleReportFormPlugin_2",
                    "hrmp-hies-import", new Object[0]));
        }else {
            Map<String, Object> customParam = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
            Object mergeFieldsObject = customParam.get("fieldmerge");
            Map<String, String> mergeFieldToGroupName = new LinkedHashMap<>();
            if (Objects.nonNull(mergeFieldsObject)){
                mergeFieldToGroupName = JSONObject.parseObject(customParam.get("fieldmerge").toString(), LinkedHashMap.class);
            }
            // 两边加英文逗号，按完整字段标识匹配
            Optional<String> first = mergeFieldToGroupName.keySet().stream().filter(field -> Arrays.stream(mergeFields.split(","))
                    .anyMatch(key -> ",".concat(field).concat(",").indexOf(",".concat(key).concat(",")) >= 0)).findFirst();
            LOGGER.info("FieldStyleReportFormPlugin_mergeFields() mergeFieldToGroupName:{},mergeFields:{},exists:{}",
                    mergeFieldToGroupName, mergeFields, first.isPresent());
            // E.g. selecting "c,d" while a group "a,c" exists finds c in that group, so no dialog
            // opens.
            if (!first.isPresent() && !mergeFields.startsWith("header,")){
                this.showGroupNamedPage("", BEFORE_GROUP_NAME_CLOSECALLBACK, mergeFields);
            }
        }
    }

    /**
     * Sends the custom control its tab key, "tab_" plus the entity number, and an action key;
     * "date" is the current time in milliseconds, so two calls with the same action still carry
     * different data.
     */
    private void sendDataToCusControl(String actionKey){
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        Map<String, Object> map = new HashMap<>();
        map.put("tabKey", "tab_" + entityNumber);
        map.put("actionKey", actionKey);
        map.put("date", System.currentTimeMillis());
        CustomControl fieldstyle = (CustomControl)this.getControl("fieldstyle");
        fieldstyle.setData(map);
    }

    /**
     * Shown for any failing custom event, not only column moves; the view is then updated.
     */
    private void showFieldMoveError(){
        this.getView().showErrorNotification(ResManager.loadKDString("字段移动出现错误，已自动刷新页面。", "FieldStyleReportFormPlugin_3",
                "hrmp-hies-import", new Object[0]));
        this.getView().updateView();
    }

    private void moveColumn(String data){
        // beforeField, filedKey, afterField
        String[] split = data.split(",", -1);
        String beforeFieldKey = split[0];
        String filedKey = split[1];
        String afterFieldKey = split[2];
        Map<String, Object> customParams = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
        String entityNumber = (String) customParams.get("entityNumber");
        JSONObject fields = (JSONObject) customParams.get("fields");
        // 字段顺序缓存key：单据标识+#order
        List<String> storedFieldOld = this.getStoredFields(entityNumber, fields);
        LOGGER.info("FieldStyleReportFormPlugin.moveColumn() storedFieldOld:{}", storedFieldOld);
        // 校验：只能在同一分组（pid相同）的字段之间移动
        int pid = fields.getJSONObject(filedKey).getIntValue("pid");
        int beforeFiePid = 0;
        if (StringUtils.isNotBlank(beforeFieldKey)){
            beforeFiePid = fields.getJSONObject(beforeFieldKey).getIntValue("pid");
        }
        int afterFiePid = 0;
        if (StringUtils.isNotBlank(afterFieldKey)){
            afterFiePid = fields.getJSONObject(afterFieldKey).getIntValue("pid");
        }
        if (beforeFiePid != pid && afterFiePid != pid){
            this.getView().showErrorNotification(ResManager.loadKDString("分录字段不能移动到单据头字段之前，多个分录之间的字段不能相互移动。",
                    "FieldStyleReportFormPlugin_4", "hrmp-hies-import", new Object[0]));
            return;
        }
        // Removal comes first, so indexOf sees the list without the moved key: [a,b,c,d] with data
        // "a,d,b" becomes [a,b,c], b is at index 1, and the result is [a,d,b,c].
        storedFieldOld.remove(filedKey);
        // 移到末尾
        if (StringUtils.isBlank(afterFieldKey)){
            storedFieldOld.add(filedKey);
        }else {
            storedFieldOld.add(storedFieldOld.indexOf(afterFieldKey), filedKey);
        }
        // 设置字段顺序
        for (int ordinal = 0; ordinal < storedFieldOld.size() ; ordinal++){
            fields.getJSONObject(storedFieldOld.get(ordinal)).put("seq", ordinal + 1);
        }
        this.getPageCache().put("customParams", JSON.toJSONString(customParams));
        // 缓存字段顺序
        String fieldOrder = JSON.toJSONString(storedFieldOld);
        this.getPageCache().put(entityNumber + "#order", fieldOrder);
        LOGGER.info("FieldStyleReportFormPlugin_moveColumn(),entityNumber:{},order:{}", entityNumber, fieldOrder);
        // The view is refreshed only when a "fieldmerge" entry exists.
        Map<String, Object> customParam = JSONObject.parseObject(this.getPageCache().get("customParams"), Map.class);
        Object mergeFieldsObject = customParam.get("fieldmerge");
        if (Objects.nonNull(mergeFieldsObject)){
            this.getView().refresh();
        }
    }

    /**
     * Returns the order cached under the entity number plus "#order" when present, else the field
     * keys sorted by ascending "seq", where a missing "seq" counts as 0. moveColumn edits the
     * returned list in place.
     */
    private List<String> getStoredFields(String entityNumber, JSONObject fields){
        // 缓存数据优先
        List<String> storedField = JSONObject.parseArray(this.getPageCache().get(entityNumber + "#order"), String.class);
        // 缓存为空，从分录中获取
        if (storedField == null){
            storedField = fields.entrySet().stream()
                    .sorted(Comparator.comparingInt(entry -> ((JSONObject)entry.getValue()).getIntValue("seq")))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
        return storedField;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent){
        if (!"header".equals(cellClickEvent.getFieldKey())){
            FieldStyle fieldStyleCache = this.getFieldStyleCache(this.getAllStyleCacheByEntityNum());
            this.getModel().setValue("fontfamily", fieldStyleCache.getFontFamily());
            this.getModel().setValue("fontsize", fieldStyleCache.getFontSize());
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent){
    }
}
