/*
 * Models one mail-rule action as a Type plus a Serializable value and converts between that form
 * and the library's RuleActions. parseActions reads a RuleActions into a list holding one entry
 * per action that is set. setAction writes a single entry back into a RuleActions. The value's
 * runtime type depends on the Type: a folder id for move and copy, a Boolean for the flag actions,
 * and a list of strings for categories and recipients. Recipients become strings through
 * RecipientUtils.formatMailboxes on read and become mailboxes again through parseMailboxes on
 * write.
 */
package com.ixderia.secureemail.model.rule;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.RecipientUtils;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.RuleActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JwsAction implements Serializable {

    private Type type;
    private Serializable value;

    /**
     * Entries are added in a fixed order: move, copy, categories, delete, permanent delete,
     * forward, redirect, mark as read. A null argument yields an empty list.
     */
    public static ArrayList<JwsAction> parseActions(RuleActions actions) {
        ArrayList<JwsAction> jwsActions = new ArrayList<JwsAction>();
        if (actions == null) return jwsActions;
        if (actions.getMoveToFolder() != null) {
            jwsActions.add(new JwsAction(JwsAction.Type.MoveToFolder, actions.getMoveToFolder().getId()));
        }
        if (actions.getCopyToFolder() != null) {
            jwsActions.add(new JwsAction(JwsAction.Type.CopyToFolder, actions.getCopyToFolder().getId()));
        }
        if (!actions.getAssignCategories().isEmpty()) {
            // The cast gives a Serializable value, and it only holds if the library's list really
            // is an ArrayList.
            jwsActions.add(new JwsAction(JwsAction.Type.AssignCategories, (ArrayList<String>) actions.getAssignCategories()));
        }
        // Flag actions are added only when true, so their stored value is always true after
        // parsing.
        if (actions.getDelete()) {
            jwsActions.add(new JwsAction(JwsAction.Type.Delete, true));
        }
        if (actions.getPermanentDelete()) {
            jwsActions.add(new JwsAction(JwsAction.Type.PermanentDelete, true));
        }
        if (!actions.getForwardToRecipients().isEmpty()) {
            jwsActions.add(new JwsAction(JwsAction.Type.ForwardToRecipients, RecipientUtils.formatMailboxes(actions.getForwardToRecipients())));
        }
        if (!actions.getRedirectToRecipients().isEmpty()) {
            jwsActions.add(new JwsAction(JwsAction.Type.RedirectToRecipients, RecipientUtils.formatMailboxes(actions.getRedirectToRecipients())));
        }
        if (actions.getMarkAsRead()) {
            jwsActions.add(new JwsAction(JwsAction.Type.MarkAsRead, true));
        }
        return jwsActions;
    }

    /**
     * Each constant carries the string resource id of its display label.
     */
    public enum Type {

        MoveToFolder(R.string.rule_action_move_to_folder),
        CopyToFolder(R.string.rule_action_copy_to_folder),
        AssignCategories(R.string.rule_action_assign_categories),
        Delete(R.string.rule_action_delete),
        PermanentDelete(R.string.rule_action_permanent_delete),
        ForwardToRecipients(R.string.rule_action_forward_to_recipients),
        RedirectToRecipients(R.string.rule_action_redirect_to_recipients),
        MarkAsRead(R.string.rule_action_mark_as_read);
        private int mStringRes;

        private Type(int stringRes) {
            this.mStringRes = stringRes;
        }

        public int getStringRes() {
            return mStringRes;
        }
    }

    /**
     * Leaves the value null, so setValue must be called before setAction for every type.
     */
    public JwsAction(Type type) {
        this.type = type;
    }

    public JwsAction(Type type, Serializable value) {
        this.type = type;
        this.value = value;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    /**
     * Changes the passed RuleActions in place for this entry's type only. Move and copy rebuild a
     * FolderId from value.toString(). The flag types cast the value to Boolean. The list types
     * clear the target list before addAll, which replaces the existing entries rather than
     * appending to them.
     */
    protected void setAction(RuleActions actions) {
        switch (type) {
            case MoveToFolder:
                actions.setMoveToFolder(new FolderId(getValue().toString()));
                break;
            case CopyToFolder:
                actions.setCopyToFolder(new FolderId(getValue().toString()));
                break;
            case MarkAsRead:
                actions.setMarkAsRead((Boolean) getValue());
                break;
            case Delete:
                actions.setDelete((Boolean) getValue());
                break;
            case PermanentDelete:
                actions.setPermanentDelete((Boolean) getValue());
                break;
            case ForwardToRecipients:
                actions.getForwardToRecipients().clear();
                // The value must be a List of strings here, matching what formatMailboxes produced
                // when the action was parsed.
                actions.getForwardToRecipients().addAll(RecipientUtils.parseMailboxes((List<String>) getValue()));
                break;
            case AssignCategories:
                actions.getAssignCategories().clear();
                actions.getAssignCategories().addAll((List<String>) getValue());
                break;
            case RedirectToRecipients:
                actions.getRedirectToRecipients().clear();
                actions.getRedirectToRecipients().addAll(RecipientUtils.parseMailboxes((List<String>) getValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "JwsAction{" +
                "value=" + value +
                ", type=" + type +
                '}';
    }
}
