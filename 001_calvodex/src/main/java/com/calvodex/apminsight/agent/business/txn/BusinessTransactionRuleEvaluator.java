package com.calvodex.apminsight.agent.business.txn;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.RootTracker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Business transaction rules from "transaction.business.rules": each key is a regular expression
 * matched against the whole raw transaction name (e.g. "GET - order/123"), each value says whether
 * the matching transactions may still be grouped under their normalized name (true) or get a
 * metric of their own per raw name (false). The first matching rule wins.
 */
public class BusinessTransactionRuleEvaluator {

    private volatile Map<Pattern, Boolean> rules = new LinkedHashMap<Pattern, Boolean>();
    /**
     * The grouping flag of the rule that matched this thread's last evaluated transaction.
     */
    private final ThreadLocal<Boolean> groupingAllowed = new ThreadLocal<Boolean>();

    public void init(Map<String, Object> rulesMap) {
        Map<Pattern, Boolean> newRules = new LinkedHashMap<Pattern, Boolean>();
        for (Map.Entry<String, Object> rule : rulesMap.entrySet()) {
            try {
                newRules.put(Pattern.compile(rule.getKey()), Boolean.parseBoolean(String.valueOf(rule.getValue())));
            } catch (Exception e) {
                JavaAgent.logger.warn("Invalid business transaction rule '" + rule.getKey() + "' skipped. " + e.getMessage());
            }
        }
        rules = newRules;
        JavaAgent.logger.info("Business transaction rules initialized: " + newRules.size());
    }

    public boolean evaluate(SequenceHeader sh) {
        groupingAllowed.set(Boolean.TRUE);
        RootTracker rootTracker = sh.getRootTracker();
        String seqName = rootTracker == null ? null : rootTracker.getUnnormalizedSeqName();
        if (seqName == null) {
            return false;
        }
        for (Map.Entry<Pattern, Boolean> rule : rules.entrySet()) {
            if (rule.getKey().matcher(seqName).matches()) {
                groupingAllowed.set(rule.getValue());
                return true;
            }
        }
        return false;
    }

    public boolean isGroupingAllowed() {
        return !Boolean.FALSE.equals(groupingAllowed.get());
    }
}
