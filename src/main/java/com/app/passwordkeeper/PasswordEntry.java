/*
 * One stored credential, serialised by Gson under the JSON keys given in @SerializedName. Fields
 * can be renamed freely, but changing a key stops saved data from being read into that field.
 * equals treats two entries as the same when their creation and last-update times match, whatever
 * their content.
 */
package com.app.passwordkeeper;

import com.google.gson.annotations.SerializedName;

public class PasswordEntry {

    @SerializedName("hash")
    int uid;

    @SerializedName("first_create")
    Long id;

    @SerializedName("last_update")
    Long timestamp;

    @SerializedName("login")
    String login;

    @SerializedName("password")
    private String password;

    @SerializedName("site_name")
    String name;

    @SerializedName("url")
    String url;

    @SerializedName("icon_url")
    String logo;

    @SerializedName("note")
    String note;

    @SerializedName("nbClick")
    int useCount;

    /**
     * Because this no-argument constructor exists, Gson runs it, so any key missing from the JSON
     * keeps the default set here.
     */
    PasswordEntry() {
        // Saved under "hash". Creation and update times both start at the current epoch
        // milliseconds.
        this.uid = System.identityHashCode(this);
        this.id = System.currentTimeMillis();
        this.timestamp = System.currentTimeMillis();
        this.login = "";
        this.password = "";
        this.name = "";
        this.url = "";
        this.logo = "";
        this.note = "";
        this.useCount = 0;
    }

    String getPassword() {
        return this.password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object aThat) {

        PasswordEntry that = (PasswordEntry) aThat;
        // Only the two timestamps are compared, so an edited copy with a newer timestamp is not
        // equal to the original.
        return that != null && this.id.equals(that.id) && this.timestamp.equals(that.timestamp);
    }

    @Override
    public String toString() {
        // Returns the site name, so anything that renders entries through toString shows that
        // name.
        return this.name;
    }

}
