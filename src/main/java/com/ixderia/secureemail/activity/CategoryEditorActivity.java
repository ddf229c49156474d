/*
 * Creates or edits a mail category, made up of a name and one colour picked from a grid. The
 * static launchers encode the mode as the intent action, and for an edit they pass the category as
 * a serializable extra. The OK menu item stays enabled only while a colour is checked and the name
 * is non-empty. It is rechecked on every text change, grid click, menu creation and at the end of
 * onCreate. On OK the category is sent to CategoriesService as an add or an update, and the
 * activity finishes with RESULT_OK.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.CategoriesService;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.view.CategoriesRingViewCheckable;
import com.independentsoft.exchange.CategoryColor;

public class CategoryEditorActivity extends BaseActivity implements TextWatcher {

    private EditText mNameField;
    private GridView mColorGrid;
    private MenuItem mOkButton;
    private ColorsAdapter mAdapter;
    private JwsCategory mCategory;

    /**
     * The enum names are used as the intent action. Action.valueOf throws IllegalArgumentException
     * for any other string, so launch only through addCategory or editCategory.
     */
    enum Action {ADD, EDIT}

    public static void addCategory(BaseActivity activity, Account account, int requestCode) {
        Intent intent = new Intent(activity, CategoryEditorActivity.class);
        intent.setAction(Action.ADD.name());
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The category travels as a Serializable extra and is read back with getSerializableExtra in
     * onCreate.
     */
    public static void editCategory(BaseActivity activity, Account account, int requestCode, JwsCategory category) {
        Intent intent = new Intent(activity, CategoryEditorActivity.class);
        intent.setAction(Action.EDIT.name());
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        intent.putExtra(ExtraKey.CATEGORY.name(), category);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.se_dialog_categories_editor);

        setHomeButtonEnabled(true);

        setAccountOrFinish(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        setTitle(getIntent().getAction().equals(Action.EDIT.name()) ? R.string.edit_category : R.string.create_category);

        mNameField = (EditText) findViewById(R.id.name_field);
        mNameField.addTextChangedListener(this);

        mColorGrid = (GridView) findViewById(R.id.color_grid);
        // The grid is fixed at seven columns with 7-pixel spacing both ways, whatever the number
        // of colours.
        mColorGrid.setNumColumns(7);
        mColorGrid.setVerticalSpacing(7);
        mColorGrid.setHorizontalSpacing(7);
        // The colour list is the key set of colorByCategory, so the grid order follows that map's
        // iteration order. getPosition and getItem both index into this same array.
        mAdapter = new ColorsAdapter(this, R.layout.category_view_sized,
                CategoryUtil.colorByCategory.keySet().toArray(new CategoryColor[CategoryUtil.colorByCategory.keySet().size()]));
        mColorGrid.setAdapter(mAdapter);
        // Single-choice mode lets getCheckedItemPosition report the one picked colour.
        mColorGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        mColorGrid.setOnItemClickListener((parent, view, position, id) -> validateFields());

        switch (Action.valueOf(getIntent().getAction())) {
            case ADD:
                mCategory = new JwsCategory();
                break;
            case EDIT:
                mCategory = (JwsCategory) getIntent().getSerializableExtra(ExtraKey.CATEGORY.name());

                mNameField.setText(mCategory.name);
                // Pre-checks the stored colour so that getSelected returns it unless the user
                // picks another.
                mColorGrid.setItemChecked(mAdapter.getPosition(mCategory.color), true);
                break;
        }

        // The options menu is usually not built yet, so mOkButton may still be null here.
        // onCreateOptionsMenu runs the check again once the item exists.
        validateFields();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }

    private void validateFields() {
        // Guards against calls made before the menu item or the views exist, such as during
        // onCreate or from the text watcher.
        if (mOkButton != null && mAdapter != null && mNameField != null) {
            // Enabled only when both conditions hold. A name of only spaces counts as non-empty,
            // and a checked colour with an empty name leaves OK disabled.
            mOkButton.setEnabled(getSelected() != null && !mNameField.getText().toString().isEmpty());
        }
    }

    private CategoryColor getSelected() {
        // INVALID_POSITION means no colour is checked yet, and it maps to null.
        return mColorGrid.getCheckedItemPosition() != GridView.INVALID_POSITION ? mAdapter.getItem(mColorGrid.getCheckedItemPosition()) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        mOkButton = menu.findItem(R.id.ok);
        validateFields();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stat;
        switch (item.getItemId()) {
            case R.id.ok:
                onOk();
                stat = true;
                break;
            default:
                stat = super.onOptionsItemSelected(item);
                break;
        }
        return stat;
    }

    private void onOk() {
        // The name and colour are written into mCategory just before it is passed to the service,
        // so edits made to it earlier have no effect.
        mCategory.name = mNameField.getText().toString();
        mCategory.color = getSelected();

        // The same action parsed in onCreate decides whether the service adds a new category or
        // updates the existing one.
        switch (Action.valueOf(getIntent().getAction())) {
            case ADD:
                CategoriesService.add(this, getAccount().getUuid(), mCategory);
                break;
            case EDIT:
                CategoriesService.update(this, getAccount().getUuid(), mCategory);
                break;
        }
        // The caller's onActivityResult sees RESULT_OK with no data; the category itself goes only
        // to the service.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Renders each CategoryColor as a coloured ring view sized by category_view_sized.
     */
    private class ColorsAdapter extends ArrayAdapter<CategoryColor> {

        private final LayoutInflater mInflater;

        public ColorsAdapter(Context context, int resource, CategoryColor[] objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused when the grid offers one. The cast assumes the layout's
            // root is a CategoriesRingViewCheckable.
            CategoriesRingViewCheckable view = (CategoriesRingViewCheckable) (convertView != null ? convertView
                    : mInflater.inflate(R.layout.category_view_sized, parent, false));
            // The grid item holds the CategoryColor key, and the drawn colour is the value it maps
            // to in colorByCategory. The key is also kept as the view's tag.
            view.setColor(CategoryUtil.colorByCategory.get(getItem(position)));
            view.setTag(getItem(position));
            return view;
        }
    }
}
