/* Stand-in for the host platform: app information, read from the store entity bos_devportal_bizapp (by id or number). */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class AppMetadataCache {

    private static final String APP_ENTITY = "bos_devportal_bizapp";

    /** The app whose id or number is appId, or null when the store holds no such app. */
    public static AppInfo getAppInfo(String appId) {
        for (DynamicObject app : MemoryStore.table(APP_ENTITY).values()) {
            String id = String.valueOf(app.getPkValue());
            String number = app.containsProperty("number") ? app.getString("number") : null;
            if (id.equals(appId) || appId != null && appId.equals(number)) {
                return new AppInfo(id);
            }
        }
        return null;
    }
}
