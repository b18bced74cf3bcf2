/*
 * Stand-in for the host platform: reads stored objects by pk from the in-memory store as objects of a given
 * (sub) type. Without reference data, referenced base data objects hold only their pk.
 */
package kd.bos.data;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, type);
        if (!loadReferenceData) {
            for (DynamicObject obj : objects) {
                keepReferencePks(obj);
            }
        }
        return objects;
    }

    private static void keepReferencePks(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject bare = new DynamicObject(ref.getDynamicObjectType());
                if (ref.getDynamicObjectType().getPrimaryKey() != null) {
                    bare.set(ref.getDynamicObjectType().getPrimaryKey().getName(), ref.getPkValue());
                }
                obj.set(prop.getName(), bare);
            } else if (value instanceof List) {
                for (Object row : (List<?>) value) {
                    if (row instanceof DynamicObject) {
                        keepReferencePks((DynamicObject) row);
                    }
                }
            }
        }
    }
}
