/* Stand-in for the host platform: an application's shared cache. */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** The value stored under key, read back as cls, or null when there is none. */
    <T> T get(String key, Class<T> cls);

    <T> void put(String key, T value);
}
