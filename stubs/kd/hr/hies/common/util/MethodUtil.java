/*
 * Stand-in for the host platform: helpers of the import engine. Keys, lists and maps are computed from their
 * arguments; what a base-data entity's number and name properties are is read from its metadata; the task cache
 * keys are "<type>/<task id>/<key>" (status, processing, result, urls, ball); the JVM figures come from Runtime and
 * the management beans.
 */
package kd.hr.hies.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.google.common.hash.Hashing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;

public class MethodUtil {

    private static final Log LOG = LogFactory.getLog(MethodUtil.class);

    /** Longest sheet name a workbook accepts. */
    private static final int MAX_SHEET_NAME = 31;

    /** The array's items as a changeable list (empty for null). */
    public static List<String> arrayToList(String[] array) {
        return array == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(array));
    }

    /** Splits the list into n parts of nearly equal size, in order; the first parts take the remainder. */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> parts = new ArrayList<>(n);
        int size = source.size();
        int base = size / n;
        int remainder = size % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + base + (i < remainder ? 1 : 0);
            parts.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return parts;
    }

    /**
     * A sheet name not yet in the workbook: name itself when free, otherwise originName followed by the next
     * number (cut so the whole stays within 31 characters).
     */
    public static String checkSheetRepeatName(String name, String originName, int index, SXSSFWorkbook wb) {
        if (wb.getSheet(name) == null) {
            return name;
        }
        int next = index + 1;
        String suffix = String.valueOf(next);
        String base = originName;
        if (base.length() + suffix.length() > MAX_SHEET_NAME) {
            base = base.substring(0, MAX_SHEET_NAME - suffix.length());
        }
        return checkSheetRepeatName(base + suffix, originName, next, wb);
    }

    /** The fields whose first part is the primary key or a field of the entity; the others are left out. */
    public static Set<String> filterNotExistField(Set<String> fields, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = type.getAllFields();
        String pk = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        Set<String> result = new LinkedHashSet<>();
        for (String field : fields) {
            String key = getLevelOneKey(field);
            if (pk.equals(key) || type.getProperty(key) != null || allFields.containsKey(key)) {
                result.add(field);
            }
        }
        return result;
    }

    /** A 64-bit hash of the text (murmur3, UTF-8). */
    public static long get64BitHash(String text) {
        return Hashing.murmur3_128().hashString(text, StandardCharsets.UTF_8).asLong();
    }

    /**
     * Per base-data field of the entity, the properties of the base data it refers to (collections left out):
     * what a query of that base data selects besides number and name.
     */
    public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String entityNumber) {
        Map<String, Set<String>> result = new HashMap<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            if (!(prop instanceof IBasedataField)) {
                continue;
            }
            Object complexType = ((IBasedataField) prop).getComplexType();
            if (!(complexType instanceof MainEntityType)) {
                continue;
            }
            Set<String> attrs = new LinkedHashSet<>();
            for (IDataEntityProperty refProp : ((MainEntityType) complexType).getProperties()) {
                if (!(refProp instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    attrs.add(refProp.getName());
                }
            }
            result.put(prop.getName(), attrs);
        }
        return result;
    }

    /**
     * The number and name property names of a base-data entity ("number" and "name" unless it declares others),
     * and "enable" and "status" when it has those properties.
     */
    public static Map<String, Object> getBdMainProp(String bdEntityNumber) {
        Map<String, Object> result = new HashMap<>(4);
        String number = "number";
        String name = "name";
        MainEntityType type = EntityMetadataCache.getDataEntityType(bdEntityNumber);
        if (type instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) type;
            if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
                number = bdType.getNumberProperty();
            }
            if (StringUtils.isNotBlank(bdType.getNameProperty())) {
                name = bdType.getNameProperty();
            }
            for (String state : new String[] {"enable", "status"}) {
                if (bdType.getProperty(state) != null) {
                    result.put(state, state);
                }
            }
        }
        result.put("number", number);
        result.put("name", name);
        return result;
    }

    /** The display names of the number and name properties of the base data the field refers to. */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        String baseEntityId = null;
        if (prop instanceof IBasedataField) {
            baseEntityId = ((IBasedataField) prop).getBaseEntityId();
        } else if (prop instanceof MulBasedataProp) {
            baseEntityId = ((MulBasedataProp) prop).getBaseEntityId();
        }
        return getBdNumberNameText(EntityMetadataCache.getDataEntityType(baseEntityId));
    }

    /** The display names of the base-data entity's number and name properties (their keys when not found). */
    public static Map<String, String> getBdNumberNameText(MainEntityType type) {
        Map<String, Object> mainProp = getBdMainProp(type.getName());
        Map<String, String> result = new HashMap<>(4);
        result.put("number", getDisplayName(type, (String) mainProp.get("number")));
        result.put("name", getDisplayName(type, (String) mainProp.get("name")));
        return result;
    }

    private static String getDisplayName(MainEntityType type, String propName) {
        IDataEntityProperty prop = type.getProperties().get(propName);
        if (prop == null || prop.getDisplayName() == null) {
            return propName;
        }
        LocaleString displayName = prop.getDisplayName();
        String text = displayName.getLocaleValue();
        return StringUtils.isBlank(text) ? propName : text;
    }

    /** Keeps out base data still being initialised: initstatus = "2" when the entity has that field, else null. */
    public static QFilter getDataInitQFilter(String bdEntityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(bdEntityNumber);
        if (type.getProperty("initstatus") == null) {
            return null;
        }
        return new QFilter("initstatus", "=", "2");
    }

    /**
     * The selection condition set on the base-data field itself (its F7 filter), or null when it has none.
     * The stand-in metadata gives fields no such condition.
     */
    public static QFilter getF7BdCondQFilter(String entityNumber, IDataEntityProperty prop) {
        return null;
    }

    /**
     * The number and name property paths of an HR person query entity: through its "person" field when it has
     * one, else its own number and name properties.
     */
    public static Map<String, Object> getHRPersonMainProp(String queryEntityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(queryEntityNumber);
        IDataEntityProperty person = type.getProperty("person");
        if (person instanceof IBasedataField) {
            Map<String, Object> personProp = getBdMainProp(((IBasedataField) person).getBaseEntityId());
            Map<String, Object> result = new HashMap<>(4);
            result.put("number", "person." + personProp.get("number"));
            result.put("name", "person." + personProp.get("name"));
            return result;
        }
        return getBdMainProp(queryEntityNumber);
    }

    /** For a query (person) field of an entity: "number", "name" and "id" mapped to the paths to filter on. */
    public static Map<String, Object> getHRPersonQueryField(String queryEntityNumber, String propName) {
        Map<String, Object> mainProp = getHRPersonMainProp(queryEntityNumber);
        Map<String, Object> result = new HashMap<>(4);
        result.put("number", propName + "." + mainProp.get("number"));
        result.put("name", propName + "." + mainProp.get("name"));
        result.put("id", propName + ".id");
        return result;
    }

    /** The part after the last dot ("org.number" -> "number"). */
    public static String getLastKey(String key) {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /** The part before the first dot ("org.number" -> "org"). */
    public static String getLevelOneKey(String key) {
        String[] split = StringUtils.split(key, ".");
        return split.length == 0 ? key : split[0];
    }

    /** The JVM's memory settings in MB and its processor count. */
    public static Map<String, Object> getMemoryConfig() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("maxMemoryMB", runtime.maxMemory() / 1024 / 1024);
        config.put("totalMemoryMB", runtime.totalMemory() / 1024 / 1024);
        config.put("freeMemoryMB", runtime.freeMemory() / 1024 / 1024);
        config.put("availableProcessors", runtime.availableProcessors());
        return config;
    }

    /** The app a service call is routed to: the given app, or this app layer ("hies") when none is given. */
    public static String getRouteAppId(String appId) {
        return StringUtils.isBlank(appId) ? "hies" : appId;
    }

    /** How a base-data list (F7) is sorted: by its number property, ascending. */
    public static List<String> getSortF7OrderBys(String bdEntityNumber) {
        List<String> orderBys = new ArrayList<>(1);
        orderBys.add(getBdMainProp(bdEntityNumber).get("number") + " asc");
        return orderBys;
    }

    /** The sort fields of a base-data list (F7) with their captions: the number property and its display name. */
    public static Map<String, String> getSortF7fields(String bdEntityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(bdEntityNumber);
        String number = (String) getBdMainProp(bdEntityNumber).get("number");
        Map<String, String> fields = new LinkedHashMap<>(2);
        fields.put(number, getDisplayName(type, number));
        return fields;
    }

    /** The app-cache key of a task entry: "<type>/<task id>/<key>". */
    public static String getTaskCachePath(String taskId, String type, String key) {
        return type + "/" + taskId + "/" + key;
    }

    /** The entities of a template: its main entity, then the related entities in order (entity ids). */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        List<String> entitys = new ArrayList<>();
        String mainEntity = tpl.getString("entity.id");
        if (StringUtils.isNotBlank(mainEntity)) {
            entitys.add(mainEntity);
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                String entity = relation.getString("rentity.id");
                if (StringUtils.isNotBlank(entity) && !entitys.contains(entity)) {
                    entitys.add(entity);
                }
            }
        }
        return entitys;
    }

    /**
     * Progress shown once a task can no longer be stopped: at least 90, one more than before, never past 99;
     * the remaining time shrinks in proportion, and the finished count follows the progress when that is more.
     */
    public static Map<String, Integer> getVirtualProcess(Integer progress, Integer timeRemaining,
                                                         float finishedBillCount, int totalBillCount) {
        int current = progress == null ? 0 : progress;
        int virtual = current >= 99 ? current : Math.min(99, Math.max(current + 1, 90));
        int remaining = timeRemaining == null ? 0 : timeRemaining;
        if (virtual >= 100) {
            remaining = 0;
        } else if (current < 100 && current < virtual) {
            remaining = remaining * (100 - virtual) / (100 - current);
        }
        Map<String, Integer> result = new HashMap<>(4);
        result.put("progress", virtual);
        result.put("timeRemaining", remaining);
        int virtualFinished = (int) ((long) totalBillCount * virtual / 100);
        if (virtualFinished > finishedBillCount) {
            result.put("finishedBillCount", virtualFinished);
        }
        return result;
    }

    /**
     * Per entity of the template and per base-data field of that entity, the property names of the referred
     * base data's number and name ({"number": ..., "name": ...}).
     */
    public static Map<String, Map<String, Map<String, Object>>> initEntityF7MainPropName(DynamicObject tpl) {
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        for (String entityNumber : getTplAllEntitys(tpl)) {
            Map<String, Map<String, Object>> fields = new HashMap<>();
            for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
                String baseEntityId;
                if (prop instanceof IBasedataField) {
                    baseEntityId = ((IBasedataField) prop).getBaseEntityId();
                } else if (prop instanceof MulBasedataProp) {
                    baseEntityId = ((MulBasedataProp) prop).getBaseEntityId();
                } else {
                    continue;
                }
                if (StringUtils.isBlank(baseEntityId)) {
                    continue;
                }
                fields.put(prop.getName(), prop instanceof IQueryProp
                    ? getHRPersonMainProp(baseEntityId) : getBdMainProp(baseEntityId));
            }
            result.put(entityNumber, fields);
        }
        return result;
    }

    /** Writes the filters to the log under the given key. */
    public static void printQfilters(QFilter[] qFilters, String key) {
        StringBuilder text = new StringBuilder();
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                if (text.length() > 0) {
                    text.append(" and ");
                }
                text.append(qFilter);
            }
        }
        LOG.info(key + ":" + text);
    }

    /**
     * The map turned round: value -> key. A value listing several items separated by commas (a sheet holding
     * several entities) gives each item.
     */
    public static Map<String, String> reversalMap(Map<String, String> map) {
        Map<String, String> result = new HashMap<>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (String item : entry.getValue().split(",")) {
                result.put(item.trim(), entry.getKey());
            }
        }
        return result;
    }

    /** The JVM's used heap in MB ("memory") and the system load average ("cpu", -1 when unknown). */
    public static Map<String, String> samplingCpuMem() {
        Runtime runtime = Runtime.getRuntime();
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, String> result = new HashMap<>(4);
        result.put("memory", String.valueOf(usedMb));
        result.put("cpu", String.valueOf(os.getSystemLoadAverage()));
        return result;
    }

    /** Shuts the pool down: it takes no more tasks (the stand-in pool lets the running ones end). */
    public static void shutdownNowThreadPool(ThreadPool pool) {
        if (pool != null) {
            pool.close();
        }
    }

    /** Makes rc (with its trace id) the context of the calling thread. */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null && rc != RequestContext.get()) {
            RequestContext.set(rc);
        }
    }
}
