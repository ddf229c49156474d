/*
 * Contract for loading, saving, deleting, updating and reordering mail rules, with results and
 * error messages delivered through a single registered listener instead of return values.
 */
package com.ixderia.secureemail.service;

import com.ixderia.secureemail.model.rule.JwsRule;

import java.util.List;

public interface RulesManager {

    interface RulesListener {
        void onRulesListUpdated(List<JwsRule> list);
        void onError(String message);
    }

    void setRulesListener(RulesListener listener);

    void getRules();

    void saveRule(JwsRule rule);

    void deleteRules(List<JwsRule> items);

    void updateRules(List<JwsRule> items);

    void updateRulesPriority(List<JwsRule> rulesPriority);
}
