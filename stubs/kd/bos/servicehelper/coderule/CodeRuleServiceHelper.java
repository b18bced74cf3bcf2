/* Stand-in for the host platform: hands out numbers by code rule, the rule's prefix and the next value of its counter (from 1, per rule, for the process). */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** The next number of the rule, e.g. prefix "LC", 5 digits: LC00001, LC00002, ... */
    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        long next = COUNTERS.computeIfAbsent(rule.getNumber(), key -> new AtomicLong()).incrementAndGet();
        return rule.getPrefix() + String.format("%0" + Math.max(1, rule.getDigits()) + "d", next);
    }
}
