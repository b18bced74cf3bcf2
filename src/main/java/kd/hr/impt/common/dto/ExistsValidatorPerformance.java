/*
 * Groups four thread-safe maps from a string key to an integer, named for total expense, maximum
 * expense, average expense and execution count. The class does no arithmetic itself. Whatever code
 * fills the maps decides their values and keeps them consistent.
 */
package kd.hr.impt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

public class ExistsValidatorPerformance {

    /**
     * All four maps start empty and non-null, but the setters can replace them, even with null. As
     * ConcurrentHashMap instances they reject null keys and values.
     */
    private ConcurrentHashMap<String,Integer> totalExpense = new ConcurrentHashMap<>(16);

    private ConcurrentHashMap<String,Integer> maxExpense = new ConcurrentHashMap<>(16);

    private ConcurrentHashMap<String,Integer> averageExpense = new ConcurrentHashMap<>(16);

    private ConcurrentHashMap<String,Integer> totalExcuteCount = new ConcurrentHashMap<>(16);


    public ConcurrentHashMap<String, Integer> getTotalExpense() {
        return totalExpense;
    }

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
}
