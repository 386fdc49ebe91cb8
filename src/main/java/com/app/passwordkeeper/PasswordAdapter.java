package com.app.passwordkeeper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per entry: its site name, and with R.layout.safe_list_adapter its logo. The filter
 * matches the site name.
 */
public class PasswordAdapter extends ArrayAdapter<PasswordEntry> {

    private final Activity activity;

    public PasswordAdapter(Activity activity, int layoutId, List<PasswordEntry> passwords) {
        super(activity, layoutId, android.R.id.text1, passwords);
        this.activity = activity;
    }

    /**
     * The entries the list shows now, filtered or not.
     */
    ArrayList<PasswordEntry> getShownEntries() {
        ArrayList<PasswordEntry> shown = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) shown.add(getItem(i));
        return shown;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ImageView logoView = row.findViewById(R.id.imageLogo);
        if (logoView != null) {
            PasswordEntry entry = getItem(position);
            UpdateIconActivity.loadIcon(activity, logoView, entry.logo, entry.name, false);
        }
        return row;
    }
}
