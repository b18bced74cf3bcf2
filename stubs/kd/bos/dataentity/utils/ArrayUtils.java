/* Stand-in for the host platform: array tests. */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
