// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;
import java.util.Date;

public class RulePredicateDateRange implements Serializable {
    private static final long serialVersionUID = 1L;

    Date startDate;
    Date endDate;

    public RulePredicateDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
