/*
 * Loads JSON records into MemoryStore so later jobs find them as if read from the database. load
 * walks each entity key and its record array, builds an empty DynamicObject from that entity's
 * metadata type, lets fill convert every field by the kind of its property, and saves the object.
 * fill recurses into entry rows with the entry's item type and resolves base-data fields through
 * MemoryStore.load, so a referenced record must already be in the store when the record pointing
 * to it is filled.
 */
package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.FileUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.impl.MemoryStore;

/**
 * The example's own input: records of example/input/*.json put into the stand-in host's store, as the host's
 * database would hold them. A file maps entity numbers to lists of records; a base-data field holds the referenced
 * record's pk, an entry a list of rows.
 */
public class ExampleStore {

    public static void load(String inputFile) throws Exception {
        JSONObject input = JSONObject.parseObject(FileUtils.readFileToString(new File(inputFile), StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> entity : input.entrySet()) {
            for (Object record : (JSONArray) entity.getValue()) {
                // Looked up again for each record, though it is the same for every record under
                // one entity key.
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity.getKey());
                DynamicObject obj = new DynamicObject(type);
                fill(obj, type, (JSONObject) record);
                // Saved only after fill has set every field, nested entry rows included.
                MemoryStore.save(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(field.getKey());
            Object value = field.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = rows.addNew();
                    // Each row is filled with the entry's own item type, so its keys are looked up
                    // among the entry's properties, not the bill's.
                    fill(entryRow, ((EntryProp) prop).getItemType(), (JSONObject) row);
                }
            } else if (prop instanceof BasedataProp) {
                // The JSON value is passed unchanged as the pk of the base entity's record.
                obj.set(field.getKey(), MemoryStore.load(((BasedataProp) prop).getBaseEntityId(), value));
            } else if (prop instanceof MuliLangTextProp) {
                obj.set(field.getKey(), new LocaleString(String.valueOf(value)));
            } else if (prop instanceof LongProp && value instanceof Number) {
                // fastjson gives small JSON integers as Integer; longValue turns 5 into 5L so the
                // long property receives a Long.
                obj.set(field.getKey(), ((Number) value).longValue());
            } else {
                obj.set(field.getKey(), value);
            }
        }
    }
}
