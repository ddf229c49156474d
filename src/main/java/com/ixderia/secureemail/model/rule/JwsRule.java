/*
 * Holds an Exchange inbox rule in serializable form and converts it to and from the library's Rule
 * class. readRule copies the scalar fields and turns actions, conditions and exceptions into entry
 * lists through JwsAction and JwsCondition. buildRule reverses this: it creates new RuleActions,
 * RuleConditions and RuleExceptions objects and lets each entry write itself into them.
 */
package com.ixderia.secureemail.model.rule;

import com.independentsoft.exchange.Rule;
import com.independentsoft.exchange.RuleActions;
import com.independentsoft.exchange.RuleConditions;
import com.independentsoft.exchange.RuleExceptions;

import java.io.Serializable;
import java.util.ArrayList;

public class JwsRule implements Serializable {

    private ArrayList<JwsAction> actions;
    private ArrayList<JwsCondition> conditions;
    private ArrayList<JwsCondition> exceptions;
    private String displayName;
    private int priority;
    /**
     * Defaults to true, so a rule created without readRule is enabled.
     */
    private boolean enabled = true;
    /**
     * inError and isNotSupported are set only by readRule and are never written back by buildRule.
     */
    private boolean inError;
    private boolean isNotSupported;
    private String id;

    /**
     * Neither buildRule nor toString reads it, so it never reaches the built Rule.
     */
    public boolean isSelected = false;

    public ArrayList<JwsAction> getActions() {
        return actions;
    }

    public ArrayList<JwsCondition> getConditions() {
        return conditions;
    }

    public ArrayList<JwsCondition> getExceptions() {
        return exceptions;
    }

    public void setActions(ArrayList<JwsAction> actions) {
        this.actions = actions;
    }

    public void setConditions(ArrayList<JwsCondition> conditions) {
        this.conditions = conditions;
    }

    public void setExceptions(ArrayList<JwsCondition> exceptions) {
        this.exceptions = exceptions;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInError() {
        return inError;
    }

    public boolean isIsNotSupported() {
        return isNotSupported;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The three lists must be set first, by readRule or the setters, because the build helpers
     * iterate them directly and a null list throws.
     */
    public Rule buildRule() {
        Rule rule = new Rule();
        rule.setId(id);
        rule.setDisplayName(displayName);
        // A priority of zero or less leaves the Rule's priority unset, so a new rule can be built
        // without one.
        if (priority > 0) {
            rule.setPriority(priority);
        }
        rule.setAsEnabled(enabled);
        rule.setConditions(buildConditions());
        rule.setExceptions(buildExceptions());
        rule.setActions(buildActions());

        return rule;
    }

    /**
     * Writes private fields directly because inError and isNotSupported have no setters.
     */
    public static JwsRule readRule(Rule rule) {
        JwsRule jwsRule = new JwsRule();

        jwsRule.displayName = rule.getDisplayName();
        jwsRule.id = rule.getId();
        jwsRule.priority = rule.getPriority();
        jwsRule.enabled = rule.isEnabled();
        jwsRule.inError = rule.isInError();
        jwsRule.isNotSupported = rule.isNotSupported();
        jwsRule.actions = JwsAction.parseActions(rule.getActions());
        jwsRule.conditions = JwsCondition.parseConditions(rule.getConditions());
        jwsRule.exceptions = JwsCondition.parseExceptions(rule.getExceptions());

        return jwsRule;
    }

    private RuleActions buildActions() {
        RuleActions actions = new RuleActions();
        for (JwsAction action : this.actions) {
            action.setAction(actions);
        }

        return actions;
    }

    /**
     * Starts from a new RuleConditions so that each entry's clear-then-add and flag writes act on
     * an object no other entry list has touched.
     */
    private RuleConditions buildConditions() {
        RuleConditions conditions = new RuleConditions();
        for (JwsCondition condition : this.conditions) {
            condition.setCondition(conditions);
        }

        return conditions;
    }

    private RuleExceptions buildExceptions() {
        RuleExceptions exceptions = new RuleExceptions();
        for (JwsCondition condition : this.exceptions) {
            condition.setException(exceptions);
        }

        return exceptions;
    }

    @Override
    public String toString() {
        return "JwsRule{" +
                "actions=" + actions +
                ", conditions=" + conditions +
                ", exceptions=" + exceptions +
                ", displayName='" + displayName + '\'' +
                ", priority=" + priority +
                ", enabled=" + enabled +
                ", inError=" + inError +
                ", isNotSupported=" + isNotSupported +
                ", id='" + id + '\'' +
                '}';
    }

}
