/*
 * Carries per-import trace data in three maps: billCount holds an integer per String key, and mems
 * and other hold arbitrary values.
 */
package kd.hr.impt.common.dto;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImportTrace {

    /**
     * A plain HashMap, unlike the two ConcurrentHashMap fields, so writes to it from several
     * threads need outside synchronisation.
     */
    private HashMap<String, Integer> billCount = new HashMap<>(16);
    /**
     * ConcurrentHashMap rejects null keys and values, so nothing null can be put into mems or
     * other.
     */
    private ConcurrentHashMap<String, Object> mems = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Object> other = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, Object> getOther() {
        return other;
    }

    public void setOther(ConcurrentHashMap<String, Object> other) {
        this.other = other;
    }

    public HashMap<String, Integer> getBillCount() {
        return billCount;
    }

    public void setBillCount(HashMap<String, Integer> billCount) {
        this.billCount = billCount;
    }

    public ConcurrentHashMap<String, Object> getMems() {
        return mems;
    }

    public void setMems(ConcurrentHashMap<String, Object> mems) {
        this.mems = mems;
    }

}
