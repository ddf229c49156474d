// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class Rule implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String displayName;
    int priority;
    boolean enabled = true;
    boolean inError;
    boolean notSupported;
    RuleConditions conditions = new RuleConditions();
    RuleExceptions exceptions = new RuleExceptions();
    RuleActions actions = new RuleActions();

    public Rule() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setAsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInError() {
        return inError;
    }

    public boolean isNotSupported() {
        return notSupported;
    }

    public RuleConditions getConditions() {
        return conditions;
    }

    public void setConditions(RuleConditions conditions) {
        this.conditions = conditions;
    }

    public RuleExceptions getExceptions() {
        return exceptions;
    }

    public void setExceptions(RuleExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public RuleActions getActions() {
        return actions;
    }

    public void setActions(RuleActions actions) {
        this.actions = actions;
    }
}
