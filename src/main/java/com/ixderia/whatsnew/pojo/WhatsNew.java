package com.ixderia.whatsnew.pojo;

import android.text.Html;

import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WhatsNew extends ArrayList<WhatsNewEntry> implements Serializable {

    /**
     * Filter the WhatNew entries by version.
     * Only entries with a bigger version code than the given one are considered.
     * @param previousVersion a version code
     * @return filtered WhatsNew instance
     */
    public WhatsNew getEntries(int previousVersion) {
        WhatsNew whatsNew = new WhatsNew();
        for (WhatsNewEntry entry : this) {
            if (entry.getVersionCode() > previousVersion) {
                whatsNew.add(entry);
            }
        }

        return whatsNew;
    }

    /**
     * Parse a WhatsNew instance from a JSON string.
     * @param json a valid json string
     * @return a sorted WhatsNew instance
     */
    public static WhatsNew parse(String json) {
        WhatsNew wn = new Gson().fromJson(json, WhatsNew.class);
        wn.sort();
        return wn;
    }

    /**
     * Parse a WhatsNew instance from a Reader.
     * @param json a reader which returns a valid json string
     * @return a sorted WhatsNew instance
     */
    public static WhatsNew parse(Reader json) {
        WhatsNew wn = new Gson().fromJson(json, WhatsNew.class);
        wn.sort();
        return wn;
    }

    private void sort() {
        Collections.sort(this, new Comparator<WhatsNewEntry>() {
            @Override
            public int compare(WhatsNewEntry entry, WhatsNewEntry t1) {
                return t1.getVersionCode().compareTo(entry.getVersionCode());
            }
        });
    }

    public CharSequence buildMessage() {
        StringBuilder sb = new StringBuilder();
        for (WhatsNewEntry entry : this) {
            sb.append("<b>").append(entry.getVersion()).append("</b>").append("<br><br>");
            for (String change : entry.getChanges()) {
                sb.append(" \u2022 ").append(change).append("<br>");
            }
            sb.append("<br>");
        }
        return Html.fromHtml(sb.toString());
    }

}
