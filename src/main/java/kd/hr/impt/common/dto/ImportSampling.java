/*
 * Holds sampled row values in a map from String key to a list of values, starting empty and sized
 * for about ten keys.
 */
package kd.hr.impt.common.dto;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 缓存采样行数据
 * 这里的字段都是key
 */
public class ImportSampling {
    private Map<String, List<Object>> sampling = Maps.newHashMapWithExpectedSize(10);

    public Map<String, List<Object>> getSampling() {
        return sampling;
    }

    public void setSampling(Map<String, List<Object>> sampling) {
        this.sampling = sampling;
    }
}
