// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each rule predicate as a plain field: the list getters hand back the lists themselves, so
 * callers add conditions by changing those lists, while the flags and the two ranges go through
 * setters.
 */
public class RuleConditions implements Serializable {
    private static final long serialVersionUID = 1L;

    final ArrayList<String> categories = new ArrayList<>();
    final ArrayList<String> containsBodyStrings = new ArrayList<>();
    final ArrayList<String> containsHeaderStrings = new ArrayList<>();
    final ArrayList<String> containsRecipientStrings = new ArrayList<>();
    final ArrayList<String> containsSenderStrings = new ArrayList<>();
    final ArrayList<String> containsSubjectOrBodyStrings = new ArrayList<>();
    final ArrayList<String> containsSubjectStrings = new ArrayList<>();
    final ArrayList<Mailbox> fromAddresses = new ArrayList<>();
    final ArrayList<Mailbox> sentToAddresses = new ArrayList<>();
    boolean notSentToMe;
    boolean sentCcMe;
    boolean sentOnlyToMe;
    boolean sentToMe;
    boolean sentToOrCcMe;
    boolean hasAttachments;
    boolean readReceipt;
    RulePredicateDateRange withinDateRange;
    RulePredicateSizeRange withinSizeRange;

    public RuleConditions() {
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<String> getContainsBodyStrings() {
        return containsBodyStrings;
    }

    public List<String> getContainsHeaderStrings() {
        return containsHeaderStrings;
    }

    public List<String> getContainsRecipientStrings() {
        return containsRecipientStrings;
    }

    public List<String> getContainsSenderStrings() {
        return containsSenderStrings;
    }

    public List<String> getContainsSubjectOrBodyStrings() {
        return containsSubjectOrBodyStrings;
    }

    public List<String> getContainsSubjectStrings() {
        return containsSubjectStrings;
    }

    public List<Mailbox> getFromAddresses() {
        return fromAddresses;
    }

    public List<Mailbox> getSentToAddresses() {
        return sentToAddresses;
    }

    public boolean getNotSentToMe() {
        return notSentToMe;
    }

    public void setNotSentToMe(boolean notSentToMe) {
        this.notSentToMe = notSentToMe;
    }

    public boolean getSentCcMe() {
        return sentCcMe;
    }

    public void setSentCcMe(boolean sentCcMe) {
        this.sentCcMe = sentCcMe;
    }

    public boolean getSentOnlyToMe() {
        return sentOnlyToMe;
    }

    public void setSentOnlyToMe(boolean sentOnlyToMe) {
        this.sentOnlyToMe = sentOnlyToMe;
    }

    public boolean getSentToMe() {
        return sentToMe;
    }

    public void setSentToMe(boolean sentToMe) {
        this.sentToMe = sentToMe;
    }

    public boolean getSentToOrCcMe() {
        return sentToOrCcMe;
    }

    public void setSentToOrCcMe(boolean sentToOrCcMe) {
        this.sentToOrCcMe = sentToOrCcMe;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public boolean isReadReceipt() {
        return readReceipt;
    }

    public void setAsReadReceipt(boolean readReceipt) {
        this.readReceipt = readReceipt;
    }

    public RulePredicateDateRange getWithinDateRange() {
        return withinDateRange;
    }

    public void setWithinDateRange(RulePredicateDateRange withinDateRange) {
        this.withinDateRange = withinDateRange;
    }

    public RulePredicateSizeRange getWithinSizeRange() {
        return withinSizeRange;
    }

    public void setWithinSizeRange(RulePredicateSizeRange withinSizeRange) {
        this.withinSizeRange = withinSizeRange;
    }
}
