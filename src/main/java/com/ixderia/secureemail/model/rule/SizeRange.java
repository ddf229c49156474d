/*
 * Holds a minimum and maximum size as plain ints and converts both ways with the Exchange
 * library's RulePredicateSizeRange. The second constructor copies both bounds out of a predicate,
 * and build creates a new predicate from the current values. It is Serializable so the pair can be
 * stored or passed as one object.
 */
package com.ixderia.secureemail.model.rule;

import com.independentsoft.exchange.RulePredicateSizeRange;

import java.io.Serializable;

public class SizeRange implements Serializable {
    public int minimumSize;
    public int maximumSize;

    public SizeRange(int minimumSize, int maximumSize) {
        this.minimumSize = minimumSize;
        this.maximumSize = maximumSize;
    }

    public SizeRange(RulePredicateSizeRange predicate) {
        this(predicate.getMinimumSize(), predicate.geMaximumSize());
    }

    public int getMinimumSize() {
        return minimumSize;
    }

    public void setMinimumSize(int minimumSize) {
        this.minimumSize = minimumSize;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    /**
     * Each call returns a new predicate, and the ints are copied into it, so later setter calls
     * don't change predicates already built.
     */
    public RulePredicateSizeRange build() {
        RulePredicateSizeRange predicate = new RulePredicateSizeRange();
        predicate.setMinimumSize(minimumSize);
        predicate.setMaximumSize(maximumSize);
        return predicate;
    }

    @Override
    public String toString() {
        return "SizeRange{" +
                "minimumSize=" + minimumSize +
                ", maximumSize=" + maximumSize +
                '}';
    }
}
