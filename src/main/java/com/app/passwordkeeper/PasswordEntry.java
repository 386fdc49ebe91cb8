package com.app.passwordkeeper;

import com.google.gson.annotations.SerializedName;

public class PasswordEntry {

    @SerializedName("hash")
    int hash;

    @SerializedName("first_create")
    Long firstCreate;

    @SerializedName("last_update")
    Long lastUpdate;

    @SerializedName("login")
    String login;

    @SerializedName("password")
    private String password;

    @SerializedName("site_name")
    String siteName;

    @SerializedName("url")
    String url;

    @SerializedName("icon_url")
    String iconUrl;

    @SerializedName("note")
    String note;

    @SerializedName("nbClick")
    int nbClick;

    PasswordEntry() {
        this.hash = System.identityHashCode(this);
        this.firstCreate = System.currentTimeMillis();
        this.lastUpdate = System.currentTimeMillis();
        this.login = "";
        this.password = "";
        this.siteName = "";
        this.url = "";
        this.iconUrl = "";
        this.note = "";
        this.nbClick = 0;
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
        return that != null && this.lastUpdate.equals(that.lastUpdate);
    }

    @Override
    public String toString() {
        return this.siteName;
    }

}
