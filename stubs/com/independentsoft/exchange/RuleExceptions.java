// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

/** Same predicates as RuleConditions; a rule does not apply when its exceptions match. */
public class RuleExceptions extends RuleConditions {
    private static final long serialVersionUID = 1L;

    public RuleExceptions() {
    }
}
