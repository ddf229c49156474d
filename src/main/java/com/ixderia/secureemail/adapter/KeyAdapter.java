/*
 * Lists PGP key pairs for picking, filtered by text and sorted by trust, expiration or user id.
 * allKeys holds the full list and displayedKeys the filtered, sorted subset the list shows; filter
 * rebuilds displayedKeys from allKeys and resorts it with the current mode and direction. Each row
 * shows the key's first user id and a trust icon. A tap looks the key up by id through KeyManager
 * and passes it to the KeyChoiceCallback.
 */
package com.ixderia.secureemail.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.pgp.KeyChoiceCallback;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.TrustLevels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Every count, item and view lookup reads this list, never allKeys.
     */
    private ArrayList<KeyPairInformation> displayedKeys = new ArrayList<>();
    private List<KeyPairInformation> allKeys = new ArrayList<>();

    private KeyChoiceCallback listener;
    private LayoutInflater inflater;

    private SortOrder sortMode = SortOrder.TRUST_LEVEL;

    private boolean ascending = true;

    public enum SortOrder {
        TRUST_LEVEL,
        EXPIRATION,
        NAME
    }

    /**
     * filterText must be non-null, since filter upper-cases it. filter clears and rebuilds
     * displayedKeys and sorts again, so the result depends on filterText, not on the copy made
     * first.
     */
    public KeyAdapter(Context mContext, List<KeyPairInformation> keys, String filterText, KeyChoiceCallback callback) {
        this.allKeys = keys;
        this.displayedKeys.addAll(allKeys);
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sortKeys(sortMode, ascending);
        filter(filterText);
        listener = callback;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onKeyChosen(KeyManager.getKey(((KeyViewHolder) v.getTag()).keyId));
        }
    }

    /**
     * filter clears displayedKeys and refills it from the new keys, so only matches of filterText
     * remain shown.
     */
    public void updateKeys(List<KeyPairInformation> keys, String filterText) {
        allKeys = keys;
        displayedKeys.clear();
        displayedKeys.addAll(keys);
        filter(filterText);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getKey(position);
    }

    @Override
    public int getCount() {
        return displayedKeys.size();
    }

    public KeyPairInformation getKey(int position) {
        return displayedKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return displayedKeys.get(position).getKeyID();
    }

    private View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.se_select_key_list_item, parent, false);
        KeyViewHolder holder = new KeyViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.chevron = (ImageView) view.findViewById(R.id.chevron);
        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(parent);
        }

        KeyViewHolder holder = (KeyViewHolder) view.getTag();
        KeyPairInformation key = getKey(position);
        // Needs at least one user id on the key. For "A <b>" the title is "A", the text before the
        // first '<' trimmed, and the subtitle is "b", the text between the first '<' and the first
        // '>'.
        String userId = key.getUserIDs()[0];
        // user ids of the form "Name <email>" are split into title and subtitle
        if (userId.contains("<") && userId.contains(">")) {
            String name = userId.substring(0, userId.indexOf("<")).trim();
            String email = userId.substring(userId.indexOf("<") + 1, userId.indexOf(">"));
            holder.title.setText(name);
            holder.subtitle.setText(email);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.title.setText(userId);
            holder.subtitle.setVisibility(View.GONE);
        }

        holder.chevron.setImageResource(TrustLevels.getTrustIcon(key.getTrust()));

        // Stored for onClick, which resolves the key from this id.
        holder.keyId = key.getKeyID();

        view.setOnClickListener(this);
        return view;
    }

    @SuppressLint("DefaultLocale")
    public int filter(String filterText) {
        displayedKeys.clear();
        for (KeyPairInformation key : allKeys) {
            if (key.getKeyIDHex().contains(filterText.toUpperCase())
                    || key.getUserIDs()[0].toUpperCase().contains(filterText.toUpperCase())) {
                displayedKeys.add(key);
            }
        }
        sortKeys(sortMode, ascending);
        notifyDataSetChanged();
        return displayedKeys.size();
    }

    /**
     * Shows every key again regardless of the last filter. The notification comes from sortKeys.
     */
    public void refresh() {
        displayedKeys.clear();
        displayedKeys.addAll(allKeys);
        sortKeys(sortMode, ascending);
    }

    /**
     * The ascending parameter shadows the field, and mode is not stored here. A descending order
     * is the ascending sort reversed, so ties also swap places.
     */
    public void sortKeys(SortOrder mode, boolean ascending) {
        switch (mode) {
            case TRUST_LEVEL:
                Collections.sort(displayedKeys, new KeyTrustComparator(KeyAdapter.this));
                break;
            case EXPIRATION:
                Collections.sort(displayedKeys, new ExpirationComparator(KeyAdapter.this));
                break;
            case NAME:
                Collections.sort(displayedKeys, new KeyUserIdComparator(KeyAdapter.this));
                break;
            default:
                break;
        }
        if (!ascending) {
            Collections.reverse(displayedKeys);
        }
        notifyDataSetChanged();
    }

    /**
     * Picking the current mode again flips the direction, and a new mode starts ascending. For
     * example, TRUST_LEVEL ascending toggled with TRUST_LEVEL becomes descending, then NAME gives
     * NAME ascending.
     */
    public void toggleSort(SortOrder mode) {
        if (mode.equals(sortMode)) {
            ascending = !ascending;
        } else {
            ascending = true;
        }
        sortMode = mode;
        sortKeys(mode, ascending);
    }

    /**
     * Switches to mode in ascending order. Choosing the current mode again keeps its order.
     */
    public void applySort(SortOrder mode) {
        if (!mode.equals(sortMode)) {
            toggleSort(mode);
        }
    }

    /**
     * Caches a row's child views and the id of the key it shows.
     */
    public static class KeyViewHolder {
        TextView title;
        TextView subtitle;
        ImageView chevron;
        long keyId;
    }
}
