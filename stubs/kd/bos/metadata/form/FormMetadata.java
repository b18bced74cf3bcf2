/*
 * Stand-in for the host platform: the design metadata of a page, read once per number from the "form" part
 * of the classpath resource metadata/<number>.json (the entity part is read by EntityMetadataCache):
 *
 * "form": {
 *   "type": "form",                      form (default), list or report: which view runs the page
 *   "entity": "hies_importstart",        the entity of the page's model; default the file's number
 *   "billFormId": "hies_taskinfo",       list: the entity listed, unless the show parameter names one
 *   "appId": "hies",                     the page's app, unless the opener gives one; default the file's "appId"
 *   "plugins": ["kd.hr.impt.formplugin.HRImportStartPlugin"],   plug-in classes, in event order
 *   "dataPlugin": "...",                 report: its AbstractReportListDataPlugin class
 *   "controls": [{"key": "btnstart", "type": "button", "operationKey": "start"}, ...],   see ControlAp
 *   "columns": ["number", {"key": "listoperationcolumnap", "operations": ["donothing_downattach"]}],   list
 *   "operations": {"btnok": {"type": "close"}, "new": {"type": "new", "class": "..."}}
 * }
 *
 * A file without a "form" part is a page with no plug-ins over its own entity. Model fields that no listed
 * control shows get an edit control of their type (FieldEdit and its kinds).
 * Operation types: close, refresh, new (class: a New subclass), export (list), anything else does nothing.
 */
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new HashMap<>();

    private final String number;

    private final JSONObject form;

    private final String fileAppId;

    private FormMetadata(String number, JSONObject json) {
        this.number = number;
        JSONObject part = json.getJSONObject("form");
        this.form = part == null ? new JSONObject() : part;
        this.fileAppId = json.getString("appId");
    }

    /** The page metadata of form <number>. */
    public static FormMetadata load(String number) {
        synchronized (CACHE) {
            FormMetadata meta = CACHE.get(number);
            if (meta == null) {
                meta = new FormMetadata(number, readJson(number));
                CACHE.put(number, meta);
            }
            return meta;
        }
    }

    private static JSONObject readJson(String number) {
        String path = "metadata/" + number + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormMetadata.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form " + number + " (resource " + path + ")");
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        String type = form.getString("type");
        return type == null ? "form" : type;
    }

    public String getEntity() {
        String entity = form.getString("entity");
        return entity == null ? number : entity;
    }

    public String getBillFormId() {
        return form.getString("billFormId");
    }

    public String getAppId() {
        String appId = form.getString("appId");
        return appId == null ? fileAppId : appId;
    }

    public List<String> getPlugins() {
        return strings(form.getJSONArray("plugins"));
    }

    public String getDataPlugin() {
        return form.getString("dataPlugin");
    }

    /** The metadata maps of the page's top controls. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getControls() {
        List<Map<String, Object>> controls = new ArrayList<>();
        JSONArray array = form.getJSONArray("controls");
        if (array != null) {
            for (Object item : array) {
                controls.add((Map<String, Object>) JSON.parse(JSON.toJSONString(item)));
            }
        }
        return controls;
    }

    /** List columns: field key -> the operation keys of an operation column (null for a field column). */
    public Map<String, List<String>> getColumns() {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        JSONArray array = form.getJSONArray("columns");
        if (array == null) {
            return null;
        }
        for (Object item : array) {
            if (item instanceof JSONObject) {
                JSONObject column = (JSONObject) item;
                columns.put(column.getString("key"), column.containsKey("operations")
                        ? strings(column.getJSONArray("operations")) : null);
            } else {
                columns.put(String.valueOf(item), null);
            }
        }
        return columns;
    }

    /** The type of the operation with this key ("donothing" when the metadata does not name it). */
    public String getOperationType(String operateKey) {
        JSONObject op = operation(operateKey);
        return op == null || op.getString("type") == null ? "donothing" : op.getString("type");
    }

    /** The class of the operation with this key, or null for the plain one. */
    public String getOperationClass(String operateKey) {
        JSONObject op = operation(operateKey);
        return op == null ? null : op.getString("class");
    }

    private JSONObject operation(String operateKey) {
        JSONObject ops = form.getJSONObject("operations");
        return ops == null || operateKey == null ? null : ops.getJSONObject(operateKey);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (Object item : array) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }
}
