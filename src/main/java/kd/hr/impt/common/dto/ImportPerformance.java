/*
 * Keeps import performance figures as seven ConcurrentHashMaps from a string key to an Integer:
 * total and maximum expense, average expense, execution count, maximum and total queue count, and
 * cached count. No sum, maximum or average is worked out in this class; callers compute the values
 * and store them through the getters or setters.
 */
package kd.hr.impt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

public class ImportPerformance {
    /**
     * Every map starts with a capacity of 16 and accepts no null key or value, as
     * ConcurrentHashMap requires.
     */
    private ConcurrentHashMap<String, Integer> totalExpense = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Integer> maxExpense = new ConcurrentHashMap<>(16);
    /**
     * Average values are stored as Integer, so any fraction a caller computes is lost when it is
     * stored here.
     */
    private ConcurrentHashMap<String, Integer> averageExpense = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Integer> totalExcuteCount = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Integer> maxQueueCount = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Integer> totalQueueCount = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Integer> totalCachedCount = new ConcurrentHashMap<>(16);

    /**
     * Getters return the live maps, so updates made through them change this object directly.
     */
    public ConcurrentHashMap<String, Integer> getTotalExpense() {
        return totalExpense;
    }

    /**
     * Setters swap in a whole new map; entries in the old map are no longer reachable from this
     * object.
     */
    public void setTotalExpense(ConcurrentHashMap<String, Integer> totalExpense) {
        this.totalExpense = totalExpense;
    }

    public ConcurrentHashMap<String, Integer> getMaxExpense() {
        return maxExpense;
    }

    public void setMaxExpense(ConcurrentHashMap<String, Integer> maxExpense) {
        this.maxExpense = maxExpense;
    }

    public ConcurrentHashMap<String, Integer> getAverageExpense() {
        return averageExpense;
    }

    public void setAverageExpense(ConcurrentHashMap<String, Integer> averageExpense) {
        this.averageExpense = averageExpense;
    }

    public ConcurrentHashMap<String, Integer> getTotalExcuteCount() {
        return totalExcuteCount;
    }

    public void setTotalExcuteCount(ConcurrentHashMap<String, Integer> totalExcuteCount) {
        this.totalExcuteCount = totalExcuteCount;
    }

    public ConcurrentHashMap<String, Integer> getMaxQueueCount() {
        return maxQueueCount;
    }

    public void setMaxQueueCount(ConcurrentHashMap<String, Integer> maxQueueCount) {
        this.maxQueueCount = maxQueueCount;
    }

    public ConcurrentHashMap<String, Integer> getTotalQueueCount() {
        return totalQueueCount;
    }

    public void setTotalQueueCount(ConcurrentHashMap<String, Integer> totalQueueCount) {
        this.totalQueueCount = totalQueueCount;
    }

    public ConcurrentHashMap<String, Integer> getTotalCachedCount() {
        return totalCachedCount;
    }

    public void setTotalCachedCount(ConcurrentHashMap<String, Integer> totalCachedCount) {
        this.totalCachedCount = totalCachedCount;
    }

    
}
