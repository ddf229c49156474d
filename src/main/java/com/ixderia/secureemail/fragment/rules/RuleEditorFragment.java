/*
 * Fragment screen that edits one mail rule: its name, its conditions, its exceptions and its
 * actions. The rule and account UUID arrive in the arguments from newInstance. onViewCreated loads
 * or creates the rule, builds three adapters over the three row containers, registers them with
 * the account's MailboxDataCache and fills them from the rule. The add buttons append empty rows,
 * and onDestroyView unregisters the adapters. validateRule checks the name and all rows, and
 * buildRule writes the edited values back into the same rule object it returns.
 */
package com.ixderia.secureemail.fragment.rules;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.rule.JwsRule;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.independentsoft.exchange.StandardFolder;

public class RuleEditorFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared cache for the account; it feeds the three adapters as listeners between onViewCreated
     * and onDestroyView.
     */
    private MailboxDataCache mController;

    private JwsRule mRule;
    private Account mAccount;
    private EditText mNameEditText;
    private LinearLayout mRuleConditions, mRuleExceptions, mRuleActions;
    private RuleConditionsAdapter mRuleConditionsAdapter;
    private RuleConditionsAdapter mRuleExceptionsAdapter;
    private RuleActionsAdapter mRuleActionsAdapter;

    public static RuleEditorFragment newInstance(JwsRule rule, String accountUUID) {
        Bundle args = new Bundle();
        // No RULE key is stored for a null rule; onViewCreated checks for the missing key and
        // starts an empty rule.
        if (rule != null) {
            args.putSerializable(ExtraKey.RULE.name(), rule);
        }
        args.putString(ExtraKey.ACCOUNT_UUID.name(), accountUUID);
        RuleEditorFragment fragment = new RuleEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and wires the buttons; the adapters are created later in
        // onViewCreated, so the add buttons depend on that having run.
        View view = inflater.inflate(R.layout.rule_editor_item_list, container, false);
        mNameEditText = (EditText) view.findViewById(R.id.rule_title);
        mRuleConditions = (LinearLayout) view.findViewById(R.id.rule_conditions_list);
        mRuleExceptions = (LinearLayout) view.findViewById(R.id.rule_exceptions_list);
        mRuleActions = (LinearLayout) view.findViewById(R.id.rule_actions_list);

        view.findViewById(R.id.action_add_condition).setOnClickListener(this);
        view.findViewById(R.id.action_add_exception).setOnClickListener(this);
        view.findViewById(R.id.action_add_action).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments().containsKey(ExtraKey.RULE.name())) {
            mRule = (JwsRule) getArguments().getSerializable(ExtraKey.RULE.name());
        }
        if (mRule == null) {
            mRule = new JwsRule();
        }

        AppLogger.logDebug("Loaded", mRule.toString());

        // Finds the account through Preferences using the UUID stored by newInstance.
        mAccount = Preferences.getPreferences(getActivity()).getAccount(getArguments().getString(
                ExtraKey.ACCOUNT_UUID.name()));

        mNameEditText.setText(mRule.getDisplayName());

        // The conditions and exceptions use the same adapter class, and the fieldsType flag only
        // changes the first row's header.
        mRuleConditionsAdapter = new RuleConditionsAdapter(getActivity(), mRuleConditions,
                RuleConditionsAdapter.CONDITIONS);
        mRuleExceptionsAdapter = new RuleConditionsAdapter(getActivity(), mRuleExceptions,
                RuleConditionsAdapter.EXCEPTIONS);

        // The actions adapter also gets the folder id map that QueryHelper returns for the Sent
        // Items, Contacts and Outbox standard folders.
        mRuleActionsAdapter = new RuleActionsAdapter(getActivity(), mRuleActions,
                QueryHelper.getFolderIdMap(mAccount,
                        StandardFolder.SENT_ITEMS, StandardFolder.CONTACTS, StandardFolder.OUTBOX));

        mController = MailboxDataCache.getInstance(mAccount);

        mController.addListener(mRuleConditionsAdapter);
        mController.addListener(mRuleExceptionsAdapter);
        mController.addListener(mRuleActionsAdapter);

        // Fills each list from the loaded rule; for a new empty rule, each adapter gets whatever
        // list JwsRule gives, and a null list leaves that container empty.
        mRuleConditionsAdapter.fill(mRule.getConditions());
        mRuleActionsAdapter.fill(mRule.getActions());
        mRuleExceptionsAdapter.fill(mRule.getExceptions());
    }

    @Override
    public void onDestroyView() {
        // The adapters hold this view's rows; a new view brings new adapters.
        mController.removeListener(mRuleConditionsAdapter);
        mController.removeListener(mRuleExceptionsAdapter);
        mController.removeListener(mRuleActionsAdapter);
        super.onDestroyView();
    }

    public void onAddCondition() {
        mRuleConditionsAdapter.createCondition();
    }

    public void onAddException() {
        mRuleExceptionsAdapter.createCondition();
    }

    public void onAddAction() {
        mRuleActionsAdapter.createAction();
    }

    /**
     * An empty or blank name sets an error on the field and returns false without checking any
     * rows; otherwise the checks stop at the first adapter that reports an invalid row.
     */
    public boolean validateRule() {
        if (mNameEditText.getText().toString().trim().isEmpty()) {
            mNameEditText.setError(getString(R.string.field_should_not_be_empty));
        } else if (mRuleConditionsAdapter.isValid() &&
                mRuleExceptionsAdapter.isValid() &&
                mRuleActionsAdapter.isValid()) {
            return true;
        }
        return false;
    }

    /**
     * Changes and returns the same mRule instance rather than a copy, and stores the name
     * untrimmed; it does no validation of its own.
     */
    public JwsRule buildRule() {
        mRule.setDisplayName(mNameEditText.getText().toString());
        mRule.setConditions(mRuleConditionsAdapter.buildConditions());
        mRule.setExceptions(mRuleExceptionsAdapter.buildConditions());
        mRule.setActions(mRuleActionsAdapter.buildActions());
        return mRule;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the add handlers; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.action_add_condition:
                onAddCondition();
                break;
            case R.id.action_add_action:
                onAddAction();
                break;
            case R.id.action_add_exception:
                onAddException();
                break;
        }
    }
}
