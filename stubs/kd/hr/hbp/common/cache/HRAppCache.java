/*
 * Stand-in for the host platform: an application's shared cache, one in-process map per app name.
 * Like a distributed cache it keeps values as text: strings as they are, anything else as JSON,
 * so a value read back is a fresh copy and changing it does not change the cache.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appName) {
        return APPS.computeIfAbsent(appName, name -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> cls) {
        String text = values.get(key);
        if (text == null) {
            return null;
        }
        if (cls == String.class) {
            return cls.cast(text);
        }
        return JSON.parseObject(text, cls);
    }

    @Override
    public <T> void put(String key, T value) {
        if (value == null) {
            values.remove(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }
}
