/*
 * Holds one release's display name, numeric version code and list of change lines. It has no
 * setters, so values come from deserialization, such as Gson in WhatsNew.parse.
 */
package com.ixderia.whatsnew.pojo;

import java.io.Serializable;

public class WhatsNewEntry implements Serializable {

    private String version;
    private Integer versionCode;
    private String[] changes;

    public String getVersion() {
        return version;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String[] getChanges() {
        return changes;
    }

}
