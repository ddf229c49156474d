package com.ixderia.secureemail.model.rule;

import com.independentsoft.exchange.RulePredicateDateRange;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable holder for a rule's date bounds that converts to and from the library's
 * RulePredicateDateRange. Either bound may be null, meaning open on that side.
 */
public class DateRange implements Serializable {
    public Date startDate;
    public Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public DateRange(RulePredicateDateRange predicate) {
        this(predicate.getStartDate(), predicate.getEndDate());
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns a new predicate on every call.
     */
    public RulePredicateDateRange build() {
        return new RulePredicateDateRange(startDate, endDate);
    }

    @Override
    public String toString() {
        return "DateRange{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
