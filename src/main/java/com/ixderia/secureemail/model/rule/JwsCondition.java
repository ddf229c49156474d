/*
 * Converts the conditions and exceptions of an Exchange rule from the independentsoft library into
 * a flat list of typed, serializable entries, and writes such entries back. parseConditions and
 * parseExceptions read a RuleConditions or RuleExceptions object and emit one JwsCondition for
 * each populated field, in a fixed order. setCondition and setException later apply one entry to a
 * target object, as JwsRule does when it rebuilds a Rule. Each entry pairs a Type with a value
 * whose runtime class depends on that Type, so the writers cast the value according to the Type.
 */
package com.ixderia.secureemail.model.rule;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.RecipientUtils;
import com.independentsoft.exchange.RuleConditions;
import com.independentsoft.exchange.RuleExceptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Serializable so that a JwsRule, which holds lists of these entries, can be
 * serialized; every stored value must therefore be Serializable too.
 */
public class JwsCondition implements Serializable {

    /**
     * Returns an empty list, never null, when conditions is null, so callers can iterate without a
     * check. Fields that are empty, false or null produce no entry, so the list holds only what
     * the rule tests. Entries come in this order: string lists, sent mode, attachments, read
     * receipt, addresses, date range, size range.
     */
    public static ArrayList<JwsCondition> parseConditions(RuleConditions conditions) {
        ArrayList<JwsCondition> result = new ArrayList<>();
        if (conditions != null) {
            // Each string-list field becomes one entry whose value is the whole list. The cast to
            // ArrayList is needed because the constructor takes a Serializable and List itself is
            // not one.
            if (!conditions.getCategories().isEmpty()) {
                result.add(new JwsCondition(Type.Categories, (ArrayList<String>) conditions.getCategories()));
            }
            if (!conditions.getContainsBodyStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsBodyStrings, (ArrayList<String>) conditions.getContainsBodyStrings()));
            }
            if (!conditions.getContainsHeaderStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsHeaderStrings, (ArrayList<String>) conditions.getContainsHeaderStrings()));
            }
            if (!conditions.getContainsRecipientStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsRecipientStrings, (ArrayList<String>) conditions.getContainsRecipientStrings()));
            }
            if (!conditions.getContainsSenderStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsSenderStrings, (ArrayList<String>) conditions.getContainsSenderStrings()));
            }
            if (!conditions.getContainsSubjectOrBodyStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsSubjectOrBodyStrings, (ArrayList<String>) conditions.getContainsSubjectOrBodyStrings()));
            }
            if (!conditions.getContainsSubjectStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsSubjectStrings, (ArrayList<String>) conditions.getContainsSubjectStrings()));
            }

            // The five sent flags collapse into at most one SentMode entry. The chain keeps the
            // first true flag in the order NotSentToMe, SentCcMe, SentToMe, SentToOrCcMe,
            // SentOnlyToMe. For example, if SentToMe and SentOnlyToMe were both true, only
            // SentToMe survives, and SentOnlyToMe is lost on a later rebuild.
            JwsCondition sentMode = new JwsCondition(Type.SentMode);
            if (conditions.getNotSentToMe()) {
                sentMode.setValue(SentMode.NotSentToMe);
            } else if (conditions.getSentCcMe()) {
                sentMode.setValue(SentMode.SentCcMe);
            } else if (conditions.getSentToMe()) {
                sentMode.setValue(SentMode.SentToMe);
            } else if (conditions.getSentToOrCcMe()) {
                sentMode.setValue(SentMode.SentToOrCcMe);
            } else if (conditions.getSentOnlyToMe()) {
                sentMode.setValue(SentMode.SentOnlyToMe);
            }
            // The value stays null when no flag is set, and the entry is then dropped. The writers
            // rely on this, because they switch on the value and a null would throw.
            if (sentMode.getValue() != null) {
                result.add(sentMode);
            }

            // An entry is added only when the flag is true, so its value is always Boolean.TRUE;
            // after parsing, false and absent look the same.
            if (conditions.hasAttachments()) {
                result.add(new JwsCondition(Type.HasAttachments, conditions.hasAttachments()));
            }
            if (conditions.isReadReceipt()) {
                result.add(new JwsCondition(Type.IsReadReceipt, conditions.isReadReceipt()));
            }

            // Mailbox lists are stored as whatever RecipientUtils.formatMailboxes returns. The
            // writers cast that back to List<String> and pass it to parseMailboxes, so the two
            // utilities must stay inverses of each other for a read-then-build round trip.
            if (!conditions.getFromAddresses().isEmpty()) {
                result.add(new JwsCondition(Type.FromAddresses, RecipientUtils.formatMailboxes(conditions.getFromAddresses())));
            }
            if (!conditions.getSentToAddresses().isEmpty()) {
                result.add(new JwsCondition(Type.SentToAddresses, RecipientUtils.formatMailboxes(conditions.getSentToAddresses())));
            }

            // Date and size ranges are wrapped in DateRange and SizeRange so they can be held as
            // Serializable values; the wrappers' build methods recreate the library objects when
            // writing back.
            if (conditions.getWithinDateRange() != null) {
                result.add(new JwsCondition(Type.WithinDateRange, new DateRange(conditions.getWithinDateRange())));
            }
            if (conditions.getWithinSizeRange() != null) {
                result.add(new JwsCondition(Type.WithinSizeRange, new SizeRange(conditions.getWithinSizeRange())));
            }
        }

        return result;
    }

    /**
     * Mirrors parseConditions field for field against RuleExceptions and produces the same Type
     * values, so one entry format serves both sides of a rule. A new field must be added to both
     * parsers and to both writers.
     */
    public static ArrayList<JwsCondition> parseExceptions(RuleExceptions exceptions) {
        ArrayList<JwsCondition> result = new ArrayList<>();
        if (exceptions != null) {
            if (!exceptions.getCategories().isEmpty()) {
                result.add(new JwsCondition(Type.Categories, (ArrayList<String>) exceptions.getCategories()));
            }
            if (!exceptions.getContainsBodyStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsBodyStrings, (ArrayList<String>) exceptions.getContainsBodyStrings()));
            }
            if (!exceptions.getContainsHeaderStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsHeaderStrings, (ArrayList<String>) exceptions.getContainsHeaderStrings()));
            }
            if (!exceptions.getContainsRecipientStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsRecipientStrings, (ArrayList<String>) exceptions.getContainsRecipientStrings()));
            }
            if (!exceptions.getContainsSenderStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsSenderStrings, (ArrayList<String>) exceptions.getContainsSenderStrings()));
            }
            if (!exceptions.getContainsSubjectOrBodyStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsSubjectOrBodyStrings, (ArrayList<String>) exceptions.getContainsSubjectOrBodyStrings()));
            }
            if (!exceptions.getContainsSubjectStrings().isEmpty()) {
                result.add(new JwsCondition(Type.ContainsSubjectStrings, (ArrayList<String>) exceptions.getContainsSubjectStrings()));
            }

            // Uses the same first-true-flag precedence as parseConditions.
            JwsCondition sentMode = new JwsCondition(Type.SentMode);
            if (exceptions.getNotSentToMe()) {
                sentMode.setValue(SentMode.NotSentToMe);
            } else if (exceptions.getSentCcMe()) {
                sentMode.setValue(SentMode.SentCcMe);
            } else if (exceptions.getSentToMe()) {
                sentMode.setValue(SentMode.SentToMe);
            } else if (exceptions.getSentToOrCcMe()) {
                sentMode.setValue(SentMode.SentToOrCcMe);
            } else if (exceptions.getSentOnlyToMe()) {
                sentMode.setValue(SentMode.SentOnlyToMe);
            }
            if (sentMode.getValue() != null) {
                result.add(sentMode);
            }

            if (exceptions.hasAttachments()) {
                result.add(new JwsCondition(Type.HasAttachments, exceptions.hasAttachments()));
            }
            if (exceptions.isReadReceipt()) {
                result.add(new JwsCondition(Type.IsReadReceipt, exceptions.isReadReceipt()));
            }

            if (!exceptions.getFromAddresses().isEmpty()) {
                result.add(new JwsCondition(Type.FromAddresses, RecipientUtils.formatMailboxes(exceptions.getFromAddresses())));
            }
            if (!exceptions.getSentToAddresses().isEmpty()) {
                result.add(new JwsCondition(Type.SentToAddresses, RecipientUtils.formatMailboxes(exceptions.getSentToAddresses())));
            }

            if (exceptions.getWithinDateRange() != null) {
                result.add(new JwsCondition(Type.WithinDateRange, new DateRange(exceptions.getWithinDateRange())));
            }
            if (exceptions.getWithinSizeRange() != null) {
                result.add(new JwsCondition(Type.WithinSizeRange, new SizeRange(exceptions.getWithinSizeRange())));
            }
        }

        return result;
    }

    /**
     * Lists every kind of entry the parsers can emit; each kind carries a string resource id for
     * its display title.
     */
    public enum Type {
        ContainsSubjectStrings(R.string.rule_condition_title_contains_subject_strings),
        ContainsBodyStrings(R.string.rule_condition_title_contains_body_strings),
        ContainsSubjectOrBodyStrings(R.string.rule_condition_title_contains_subject_or_body_strings),
        ContainsHeaderStrings(R.string.rule_condition_title_contains_header_strings),
        ContainsSenderStrings(R.string.rule_condition_title_contains_sender_strings),
        ContainsRecipientStrings(R.string.rule_condition_title_contains_recipient_strings),
        Categories(R.string.rule_condition_title_categories),
        FromAddresses(R.string.rule_condition_title_from_addresses),
        SentToAddresses(R.string.rule_condition_title_sent_to_addresses),
        SentMode(R.string.rule_condition_title_sent_mode),
        HasAttachments(R.string.rule_condition_title_has_attachments),
        IsReadReceipt(R.string.rule_condition_title_is_read_receipt),
        WithinDateRange(R.string.rule_condition_title_within_date_range),
        WithinSizeRange(R.string.rule_condition_title_within_size_range);

        private int mStringRes;

        Type(int stringRes) {
            mStringRes = stringRes;
        }

        public int getStringRes() {
            return mStringRes;
        }
    }

    /**
     * The runtime class depends on type: an ArrayList of strings for Categories and the Contains
     * types, a SentMode, a Boolean, the formatted mailbox value, a DateRange or a SizeRange.
     */
    private Serializable value;
    private Type type;

    /**
     * Leaves value null. The sent-mode entry is built this way and gets its value afterwards
     * through setValue.
     */
    public JwsCondition(Type type) {
        this.type = type;
    }

    public JwsCondition(Type type, Serializable value) {
        this.type = type;
        this.value = value;
    }

    public Serializable getValue() {
        return value;
    }

    /**
     * Setting null here makes the parsers drop a sent-mode entry, and it makes the writers throw
     * for any type.
     */
    public void setValue(Serializable value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    /**
     * Writes this entry into exceptions according to its type. The value must have the class the
     * matching parser gives it, or the cast throws ClassCastException. List fields are cleared
     * before addAll, so applying an entry replaces the field instead of appending, and applying
     * the same entry twice gives the same result.
     */
    protected void setException(RuleExceptions exceptions) {
        switch (type) {
            case Categories: {
                exceptions.getCategories().clear();
                exceptions.getCategories().addAll((List<String>) getValue());
                break;
            }
            case ContainsBodyStrings: {
                exceptions.getContainsBodyStrings().clear();
                exceptions.getContainsBodyStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsHeaderStrings: {
                exceptions.getContainsHeaderStrings().clear();
                exceptions.getContainsHeaderStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsRecipientStrings: {
                exceptions.getContainsRecipientStrings().clear();
                exceptions.getContainsRecipientStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsSenderStrings: {
                exceptions.getContainsSenderStrings().clear();
                exceptions.getContainsSenderStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsSubjectOrBodyStrings: {
                exceptions.getContainsSubjectOrBodyStrings().clear();
                exceptions.getContainsSubjectOrBodyStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsSubjectStrings: {
                exceptions.getContainsSubjectStrings().clear();
                exceptions.getContainsSubjectStrings().addAll((List<String>) getValue());
                break;
            }
            case FromAddresses: {
                exceptions.getFromAddresses().clear();
                exceptions.getFromAddresses().addAll(RecipientUtils.parseMailboxes((List<String>) getValue()));
                break;
            }
            case SentToAddresses: {
                exceptions.getSentToAddresses().clear();
                exceptions.getSentToAddresses().addAll(RecipientUtils.parseMailboxes((List<String>) getValue()));
                break;
            }
            case SentMode: {
                // The value must be a non-null SentMode. Only the chosen flag is set to true and
                // the others are left as they are, so the target should start fresh, as it does in
                // JwsRule.buildExceptions.
                switch ((SentMode) getValue()) {
                    case NotSentToMe:
                        exceptions.setNotSentToMe(true);
                        break;
                    case SentCcMe:
                        exceptions.setSentCcMe(true);
                        break;
                    case SentToMe:
                        exceptions.setSentToMe(true);
                        break;
                    case SentToOrCcMe:
                        exceptions.setSentToOrCcMe(true);
                        break;
                    case SentOnlyToMe:
                        exceptions.setSentOnlyToMe(true);
                        break;
                }
                break;
            }
            case HasAttachments: {
                // Unboxes the stored Boolean; the parsers only ever store true here.
                exceptions.setHasAttachments((Boolean) getValue());
                break;
            }
            case IsReadReceipt: {
                exceptions.setAsReadReceipt((Boolean) getValue());
                break;
            }
            case WithinDateRange: {
                exceptions.setWithinDateRange(((DateRange) getValue()).build());
                break;
            }
            case WithinSizeRange: {
                exceptions.setWithinSizeRange(((SizeRange) getValue()).build());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Works like setException, with the same casts and clear-then-add replacement, but writes into
     * conditions. JwsRule.buildConditions calls it once for each entry.
     */
    protected void setCondition(RuleConditions conditions) {
        switch (type) {
            case Categories: {
                conditions.getCategories().clear();
                conditions.getCategories().addAll((List<String>) getValue());
                break;
            }
            case ContainsBodyStrings: {
                conditions.getContainsBodyStrings().clear();
                conditions.getContainsBodyStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsHeaderStrings: {
                conditions.getContainsHeaderStrings().clear();
                conditions.getContainsHeaderStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsRecipientStrings: {
                conditions.getContainsRecipientStrings().clear();
                conditions.getContainsRecipientStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsSenderStrings: {
                conditions.getContainsSenderStrings().clear();
                conditions.getContainsSenderStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsSubjectOrBodyStrings: {
                conditions.getContainsSubjectOrBodyStrings().clear();
                conditions.getContainsSubjectOrBodyStrings().addAll((List<String>) getValue());
                break;
            }
            case ContainsSubjectStrings: {
                conditions.getContainsSubjectStrings().clear();
                conditions.getContainsSubjectStrings().addAll((List<String>) getValue());
                break;
            }
            case FromAddresses: {
                conditions.getFromAddresses().clear();
                conditions.getFromAddresses().addAll(RecipientUtils.parseMailboxes((List<String>) getValue()));
                break;
            }
            case SentToAddresses: {
                conditions.getSentToAddresses().clear();
                conditions.getSentToAddresses().addAll(RecipientUtils.parseMailboxes((List<String>) getValue()));
                break;
            }
            case SentMode: {
                switch ((SentMode) getValue()) {
                    case NotSentToMe:
                        conditions.setNotSentToMe(true);
                        break;
                    case SentCcMe:
                        conditions.setSentCcMe(true);
                        break;
                    case SentToMe:
                        conditions.setSentToMe(true);
                        break;
                    case SentToOrCcMe:
                        conditions.setSentToOrCcMe(true);
                        break;
                    case SentOnlyToMe:
                        conditions.setSentOnlyToMe(true);
                        break;
                }
                break;
            }
            // Sets true directly instead of reading value. Because parseConditions only adds this
            // entry when the flag is true, the result is the same.
            case HasAttachments: {
                conditions.setHasAttachments(true);
                break;
            }
            case IsReadReceipt: {
                conditions.setAsReadReceipt(true);
                break;
            }
            case WithinDateRange: {
                conditions.setWithinDateRange(((DateRange) getValue()).build());
                break;
            }
            case WithinSizeRange: {
                conditions.setWithinSizeRange(((SizeRange) getValue()).build());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Relies on the value's own toString, so lists and range wrappers print the way those classes
     * render them.
     */
    @Override
    public String toString() {
        return "JwsCondition{" +
                "value=" + value +
                ", type=" + type +
                '}';
    }

}
