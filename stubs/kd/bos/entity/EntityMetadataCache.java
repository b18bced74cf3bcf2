/*
 * Stand-in for the host platform: builds entity types from metadata files, once per number.
 *
 * The metadata of entity <number> is the classpath resource metadata/<number>.json:
 *
 * {
 *   "number": "lc_importtest1",          entity number (defaults to the file's number)
 *   "name": "Import test 1",             display name: a text, or {"zh_CN": "...", "en_US": "..."}
 *   "kind": "bill",                      bill -> BillEntityType, basedata -> BasedataEntityType,
 *                                        otherwise MainEntityType
 *   "pk": "id",                          primary key field, default "id"
 *   "pkType": "long",                    long (LongProp, default) or varchar (VarcharProp)
 *   "alias": "t_lc_importtest1",         table name (getAlias), default "t_" + number
 *   "appId": "hies",                     app (getAppId); "dbRouteKey" defaults to it
 *   "numberProperty": "number",          base data: the number and name fields (defaults shown)
 *   "nameProperty": "name",
 *   "billNo": "billno",                  bill: the bill number field (default shown)
 *   "permissionDimension": {"dataDimensionField": "org", "publishApps": "[\"hies\"]"},  read by MetadataDao
 *   "fields": [ field, ... ],
 *   "entries": [ entry, ... ]
 * }
 *
 * field: {"key": "dept", "name": "Dept", "type": "basedata", ...} with these optional keys:
 *   mustInput (bool), maxLength (text, default 255) / minLength (text), scale / precision / dataScope (decimal, e.g.
 *   "[0,100]"), items [{"value": "1", "name": "Active", "visible": true}] (combo, mulcombo,
 *   itemclasstype: there the values are entity numbers), baseEntity (basedata kinds; org and
 *   mainorg default to "bos_org"), orgProp (the org field controlling a base data field),
 *   typeProp (itemclass: its itemclasstype field), baseProp (flex: the field it belongs to),
 *   alias (stored column, default "f" + key; "" for a field that is not stored),
 *   sysField, importable, exportable (bool; default false, true, true), defaultValue (what the field reads
 *   while it is unset).
 * field types: text varchar largetext mullangtext combo mulcombo date datetime time decimal integer
 *   long bigint boolean basedata mulbasedata org mainorg admindivision itemclass itemclasstype
 *   flex attachment hisbasedata mulhisbasedata query
 * entry: {"key": "entryentity", "name": "Entry", "kind": "entry", "mustInput": false,
 *   "alias": "t_..._entry", "fields": [...], "entries": [...]}; kinds entry, treeentry, subentry.
 *
 * Added without being listed: the primary key field of the entity (a system field), and on every
 * entry row "id" (LongProp, its primary key) and "seq" (IntegerProp); tree entry rows also get
 * "pid" (LongProp, the parent row's id). A multi base data field's rows hold "pkid", "fbasedataid"
 * (the referenced object) and "fbasedataid_id" (its id).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The type of entity <number>, built from metadata/<number>.json on first request. */
    public static MainEntityType getDataEntityType(String number) {
        synchronized (TYPES) {
            MainEntityType type = TYPES.get(number);
            if (type == null) {
                type = build(number, readJson(number));
                TYPES.put(number, type);
            }
            return type;
        }
    }

    /** A copy of the entity type holding only its primary key and the given fields ("org.id" keeps "org"). */
    public static MainEntityType getSubDataEntityType(String number, Set<String> fields) {
        MainEntityType full = getDataEntityType(number);
        MainEntityType sub;
        try {
            sub = (MainEntityType) full.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        List<String> keep = new ArrayList<>();
        for (String field : fields) {
            int dot = field.indexOf('.');
            keep.add(dot > 0 ? field.substring(0, dot) : field);
        }
        String pk = full.getPrimaryKey() == null ? null : full.getPrimaryKey().getName();
        sub.getProperties().removeIf(prop -> !prop.getName().equals(pk) && !keep.contains(prop.getName()));
        return sub;
    }

    private static JSONObject readJson(String number) {
        String path = "metadata/" + number + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + number + " (resource " + path + ")");
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    private static MainEntityType build(String number, JSONObject json) {
        String name = json.getString("number") != null ? json.getString("number") : number;
        String kind = json.getString("kind");
        MainEntityType type;
        if ("bill".equals(kind)) {
            BillEntityType bill = new BillEntityType(name);
            if (json.containsKey("billNo")) {
                bill.setBillNo(json.getString("billNo"));
            }
            type = bill;
        } else if ("basedata".equals(kind)) {
            BasedataEntityType basedata = new BasedataEntityType(name);
            if (json.containsKey("numberProperty")) {
                basedata.setNumberProperty(json.getString("numberProperty"));
            }
            if (json.containsKey("nameProperty")) {
                basedata.setNameProperty(json.getString("nameProperty"));
            }
            type = basedata;
        } else {
            type = new MainEntityType(name);
        }
        type.setDisplayName(localeString(json.get("name"), name));
        type.setAlias(json.containsKey("alias") ? json.getString("alias") : "t_" + name);
        type.setAppId(json.getString("appId"));
        type.setDBRouteKey(json.containsKey("dbRouteKey") ? json.getString("dbRouteKey") : json.getString("appId"));

        String pkName = json.containsKey("pk") ? json.getString("pk") : "id";
        FieldProp pk = "varchar".equals(json.getString("pkType")) ? new VarcharProp() : new LongProp();
        pk.setName(pkName);
        pk.setAlias("fid");
        pk.setSysField(true);
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        addMembers(type, json);
        return type;
    }

    /** Adds the fields and entries listed in json to the type. */
    private static void addMembers(EntityType type, JSONObject json) {
        JSONArray fields = json.getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (type.getProperties().get(field.getString("key")) == null) {
                    type.addProperty(buildField(type, field));
                }
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                type.addProperty(buildEntry(type, entries.getJSONObject(i)));
            }
        }
    }

    private static EntryProp buildEntry(EntityType parent, JSONObject json) {
        String key = json.getString("key");
        String kind = json.getString("kind");
        EntryProp prop;
        EntryType rowType;
        if ("treeentry".equals(kind)) {
            prop = new TreeEntryProp();
            rowType = new TreeEntryType(key);
        } else if ("subentry".equals(kind)) {
            prop = new SubEntryProp();
            rowType = new SubEntryType(key);
        } else {
            prop = new EntryProp();
            rowType = new EntryType(key);
        }
        LocaleString displayName = localeString(json.get("name"), key);
        rowType.setDisplayName(displayName);
        rowType.setParent(parent);
        rowType.setAlias(json.containsKey("alias") ? json.getString("alias") : parent.getAlias() + "_" + key);

        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias("fentryid");
        id.setSysField(true);
        rowType.addProperty(id);
        rowType.setPrimaryKey(id);
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        seq.setAlias("fseq");
        seq.setSysField(true);
        rowType.addProperty(seq);
        if (rowType instanceof TreeEntryType) {
            LongProp pid = new LongProp();
            pid.setName("pid");
            pid.setAlias("fpid");
            pid.setSysField(true);
            rowType.addProperty(pid);
        }
        addMembers(rowType, json);

        prop.setName(key);
        prop.setDisplayName(displayName);
        prop.setAlias("");
        prop.setItemType(rowType);
        prop.setEntryMustInput(json.getBooleanValue("mustInput"));
        return prop;
    }

    private static DynamicProperty buildField(EntityType owner, JSONObject json) {
        String key = json.getString("key");
        String type = json.getString("type") == null ? "text" : json.getString("type");
        DynamicProperty prop;
        switch (type) {
            case "text":
                prop = new TextProp();
                break;
            case "varchar":
                prop = new VarcharProp();
                break;
            case "largetext":
                prop = new LargeTextProp();
                break;
            case "mullangtext":
                prop = new MuliLangTextProp();
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "mulcombo":
                prop = new MulComboProp();
                break;
            case "itemclasstype":
                prop = new ItemClassTypeProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "time":
                prop = new TimeProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "bigint":
                prop = new BigIntProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "admindivision":
                prop = new AdminDivisionProp();
                break;
            case "attachment":
                prop = new AttachmentProp();
                break;
            case "basedata":
                prop = new BasedataProp();
                break;
            case "org":
                prop = new OrgProp();
                break;
            case "mainorg":
                prop = new MainOrgProp();
                break;
            case "itemclass":
                prop = new ItemClassProp();
                break;
            case "flex":
                prop = new FlexProp();
                break;
            case "hisbasedata":
                prop = new HisModelBasedataProp();
                break;
            case "query":
                prop = new QueryProp();
                break;
            case "mulbasedata":
                prop = new MulBasedataProp();
                break;
            case "mulhisbasedata":
                prop = new MulHisModelBasedataProp();
                break;
            default:
                throw new IllegalArgumentException("Unknown field type " + type + " of field " + key);
        }
        prop.setName(key);
        prop.setDisplayName(localeString(json.get("name"), key));
        prop.setAlias(json.containsKey("alias") ? json.getString("alias") : "f" + key);
        prop.setMustInput(json.getBooleanValue("mustInput"));
        prop.setDefaultValue(json.get("defaultValue"));

        if (prop instanceof FieldProp) {
            FieldProp field = (FieldProp) prop;
            field.setSysField(json.getBooleanValue("sysField"));
            field.setImportable(!Boolean.FALSE.equals(json.getBoolean("importable")));
            field.setExportable(!Boolean.FALSE.equals(json.getBoolean("exportable")));
        }
        if (prop instanceof TextProp) {
            ((TextProp) prop).setMaxLenth(json.containsKey("maxLength") ? json.getIntValue("maxLength") : 255);
            ((TextProp) prop).setMinLenth(json.getIntValue("minLength"));
        }
        if (prop instanceof DecimalProp) {
            ((DecimalProp) prop).setScale(json.getIntValue("scale"));
            ((DecimalProp) prop).setPrecision(json.getIntValue("precision"));
            ((DecimalProp) prop).setDataScope(json.getString("dataScope"));
        }
        if (prop instanceof ComboProp) {
            ((ComboProp) prop).setComboItems(comboItems(json.getJSONArray("items")));
        }
        if (prop instanceof BasedataProp) {
            BasedataProp basedata = (BasedataProp) prop;
            String baseEntity = json.getString("baseEntity");
            basedata.setBaseEntityId(baseEntity == null && prop instanceof OrgProp ? "bos_org" : baseEntity);
            basedata.setOrgProp(json.getString("orgProp"));
            basedata.setImportable(!Boolean.FALSE.equals(json.getBoolean("importable")));
            basedata.setExportable(!Boolean.FALSE.equals(json.getBoolean("exportable")));
        }
        if (prop instanceof ItemClassProp) {
            ((ItemClassProp) prop).setTypePropName(json.getString("typeProp"));
        }
        if (prop instanceof FlexProp) {
            ((FlexProp) prop).setBasePropertyKey(json.getString("baseProp"));
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp mul = (MulBasedataProp) prop;
            mul.setBaseEntityId(json.getString("baseEntity"));
            mul.setOrgProp(json.getString("orgProp"));
            mul.setImportable(!Boolean.FALSE.equals(json.getBoolean("importable")));
            mul.setExportable(!Boolean.FALSE.equals(json.getBoolean("exportable")));
            mul.setItemType(mulBasedataRowType(owner, key, json.getString("baseEntity")));
        }
        return prop;
    }

    /** The row type of a multi base data field: pkid, fbasedataid (the object) and fbasedataid_id. */
    private static DynamicObjectType mulBasedataRowType(EntityType owner, String key, String baseEntity) {
        DynamicObjectType rowType = new DynamicObjectType(key);
        rowType.setParent(owner);
        LongProp pkid = new LongProp();
        pkid.setName("pkid");
        rowType.addProperty(pkid);
        rowType.setPrimaryKey(pkid);
        BasedataProp basedata = new BasedataProp();
        basedata.setName("fbasedataid");
        basedata.setBaseEntityId(baseEntity);
        rowType.addProperty(basedata);
        LongProp basedataId = new LongProp();
        basedataId.setName("fbasedataid_id");
        rowType.addProperty(basedataId);
        return rowType;
    }

    private static List<ValueMapItem> comboItems(JSONArray items) {
        List<ValueMapItem> list = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String value = item.getString("value");
                list.add(new ValueMapItem(value, localeString(item.get("name"), value),
                        !Boolean.FALSE.equals(item.getBoolean("visible"))));
            }
        }
        return list;
    }

    /** A display name from a text (the current language) or a {"zh_CN": ..} object; fallback when absent. */
    private static LocaleString localeString(Object value, String fallback) {
        LocaleString text = new LocaleString();
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                text.setItem(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        } else {
            text.setItem("zh_CN", value == null ? fallback : value.toString());
        }
        return text;
    }
}
