/*
 * Edits one password record held in the static currentRecord: a fresh one when
 * SafeListActivity.selectedIndex is -1, otherwise the record already placed there by the list
 * screen. onCreate fills the form and a spinner of known sites, which are parsed once from the
 * cached sites XML into the static siteRecords; picking a site fills the URL, note and icon only
 * while the site field is empty. onOK copies the form back into currentRecord and appends it to
 * SafeListActivity.passwords if it is new. When anything changed, onOK stamps the record and calls
 * saveData, which rewrites the data file as encrypted JSON of the whole list and can also upload
 * it. The icon address travels through iconUrl, which is set by the spinner, by the icon picker
 * result or by the existing record.
 */
package com.app.passwordkeeper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SafeActivity extends BaseActivity {

    /**
     * Shared with other screens: they set it before starting this one to edit a record, and
     * onCreate replaces it with a new object for a new entry.
     */
    public static PasswordEntry currentRecord;
    /**
     * Static cache that outlives this screen, so the sites file is parsed only while the list is
     * empty; it is also the spinner adapter's backing list.
     */
    public static ArrayList<PasswordEntry> siteRecords = new ArrayList<>();

    private EditText loginField;
    private EditText passwordField;
    private EditText siteField;
    private EditText urlField;
    private EditText noteField;
    private ImageView iconView;
    /**
     * Logo address shown and saved for the record; onOK compares it with currentRecord.logo to
     * detect a change.
     */
    private String iconUrl;
    private Spinner  sitesSpinner;
    private boolean  passwordVisible = false;
    /**
     * Set by site-name edits and spinner picks; onOK may also set it, and only a true value makes
     * onOK save.
     */
    private boolean  modified = false;

    /**
     * Each record tag becomes a PasswordEntry built from its name, url and logo attributes, with
     * its note taken only when present and non-empty. Any failure, such as a missing cache file or
     * bad XML, hides the spinner, but entries added before the failure stay in siteRecords.
     */
    private void loadSites()
    {
        sitesSpinner.setVisibility(View.VISIBLE);
        if (siteRecords.isEmpty())
        {
            try {
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                File sitesFile = SafeBrowserActivity.getSitesFile(this);
                FileInputStream fileInputStream = new FileInputStream(sitesFile);
                myparser.setInput(fileInputStream, null);

                String name, url, logo, note;

                int event = myparser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT)
                {
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                            if (myparser.getName().equals("record"))
                            {
                                name = myparser.getAttributeValue(null, "name");
                                url  = myparser.getAttributeValue(null, "url");
                                logo = myparser.getAttributeValue(null, "logo");
                                note = myparser.getAttributeValue(null, "note");
                                PasswordEntry pwdEntry = new PasswordEntry();
                                pwdEntry.name = name;
                                pwdEntry.url  = url;
                                pwdEntry.logo = logo;
                                if ((note != null) && !note.isEmpty()) pwdEntry.note = note;
                                siteRecords.add(pwdEntry);
                            }
                    }
                    event = myparser.next();
                }
                // Reached only when parsing finishes without an exception.
                fileInputStream.close();
            } catch (Exception e) {
                sitesSpinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each of the n characters is drawn from the 62 digits and letters, so n = 16 gives a
     * 16-character password and n = 0 gives an empty string.
     */
    private static String generateRandomPassword(int n) {
        String alphanumeric = "0123456789" + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(alphanumeric.charAt(new SecureRandom().nextInt(alphanumeric.length())));
        }
        return sb.toString();
    }

    /**
     * Copies the text currently in the field, not the saved record, so unsaved edits are what
     * lands on the clipboard.
     */
    public void onCopyLogin(View view) {
        WebViewActivity.copyToClipboard(this, loginField.getText().toString());
        Toast.makeText(this, getString(R.string.copy_login), Toast.LENGTH_SHORT).show();
    }

    public void onCopyPassword(View view) {
        WebViewActivity.copyToClipboard(this, passwordField.getText().toString());
        Toast.makeText(this, getString(R.string.copy_password), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe);

        loginField  = findViewById(R.id.editLogin);
        passwordField = findViewById(R.id.editPassword);
        siteField   = findViewById(R.id.editSite);
        urlField    = findViewById(R.id.editURL);
        noteField   = findViewById(R.id.editNote);
        iconView    = findViewById(R.id.imageSite);
        sitesSpinner= findViewById(R.id.spinner);
        // With logos turned off the icon view takes no space, and onSiteIcon does nothing.
        if (SafeListActivity.noLogo) iconView.setVisibility(View.GONE);

        // Must run before the adapter is built, because the adapter wraps siteRecords itself
        // rather than a copy.
        loadSites();
        ArrayAdapter<PasswordEntry> nameAdapter = new ArrayAdapter<PasswordEntry>(this, android.R.layout.simple_spinner_item, siteRecords);
        nameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sitesSpinner.setAdapter(nameAdapter);
        // The first item is selected before the listener below is attached.
        sitesSpinner.setSelection(0, false);
        sitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A site name that is already typed or loaded takes priority, so the spinner
                    // only fills in a form whose site field is empty.
                    if (!siteField.getText().toString().isEmpty()) return;
                    PasswordEntry  pwdEntry = siteRecords.get(position);
                    // Item 0 fills the URL, note and logo but leaves the name blank, while any
                    // other item also copies its name, which triggers the site-field watcher.
                    if (position == 0) siteField.setText("");
                    else siteField.setText(pwdEntry.name);
                    urlField.setText(pwdEntry.url);
                    noteField.setText(pwdEntry.note);
                    iconUrl = pwdEntry.logo;
                    modified = true;
                    UpdateIconActivity.loadIcon(SafeActivity.this, iconView, pwdEntry.logo, pwdEntry.name, false);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // An index of -1 is the signal that a new entry is being created rather than an existing
        // one edited.
        if (SafeListActivity.selectedIndex == -1)// pour nouvelle entree
        {
            currentRecord = new PasswordEntry();
            // With defaultLoginEnabled, a new record starts with the login of the last entry in the list.
            if (AuthActivity.defaultLoginEnabled && SafeListActivity.passwords.size() > 0)
            {
                PasswordEntry lastEntry = SafeListActivity.passwords.get(SafeListActivity.passwords.size() - 1);//copie le login de la derniere entrée
                loginField.setText(lastEntry.login);
                currentRecord.login = lastEntry.login;
            }
            // With defaultPasswordEnabled, a new record starts with a 16-character generated password.
            if(AuthActivity.defaultPasswordEnabled)
            {
                String password = generateRandomPassword(16);
                passwordField.setText(password);
                currentRecord.setPassword(password);
            }
        }
        else{//si clic sur un enregistrement existant
            // The fields are filled before the site-field watcher is attached, so loading an
            // existing record does not set modified.
            loginField.setText(currentRecord.login);
            passwordField.setText(currentRecord.getPassword());
            siteField.setText(currentRecord.name);
            urlField.setText(currentRecord.url);
            noteField.setText(currentRecord.note);
            // The spinner is only for prefilling, so it is hidden once the record already has a
            // name.
            if (!currentRecord.name.isEmpty()) sitesSpinner.setVisibility(View.INVISIBLE);
            if ((currentRecord.logo != null) && !currentRecord.logo.isEmpty())
            {
                iconUrl = currentRecord.logo;
                UpdateIconActivity.loadIcon(this, iconView, iconUrl, currentRecord.name, false);
            }
        }

        siteField.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable editable) {
                // The spinner is shown only while the site field is empty. Every change is written
                // straight into currentRecord.name, before OK is pressed.
                if (editable.toString().isEmpty()) sitesSpinner.setVisibility(View.VISIBLE);
                else sitesSpinner.setVisibility(View.INVISIBLE);
                currentRecord.name = editable.toString();
                modified = true;
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The launcher is registered in onCreate, as the activity result API requires registration
        // before the screen starts. Only a RESULT_OK reply carrying data replaces iconUrl, and
        // onResume then redraws the icon.
        iconPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult result) {
                    if ((result.getResultCode() == RESULT_OK) && (result.getData() != null))
                    {
                        iconUrl = result.getData().getStringExtra("icon_url_key");
                    }
                }
            });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_safe, menu);
        return true;
    }

    public void onOK(View view) {
        try {
            try {
                // Any null field forces a save. Otherwise the fields are compared one by one and
                // the first difference marks the record as modified; for example, an edited
                // password with an unchanged login sets modified at the password check.
                if (currentRecord.login == null || currentRecord.getPassword() == null || currentRecord.name == null || currentRecord.url == null || currentRecord.note == null || currentRecord.logo == null)
                    modified = true;
                else if (!currentRecord.login.equals(loginField.getText().toString()))
                    modified = true;
                else if (!currentRecord.getPassword().equals(passwordField.getText().toString()))
                    modified = true;
                else if (!currentRecord.name.equals(siteField.getText().toString()))
                    modified = true;
                else if (!currentRecord.url.equals(urlField.getText().toString()))
                    modified = true;
                else if (!currentRecord.note.equals(noteField.getText().toString()))
                    modified = true;
                else if (!currentRecord.logo.equals(iconUrl))
                    modified = true;

                // Copied unconditionally, so currentRecord always matches the form once this block
                // completes.
                currentRecord.login = loginField.getText().toString();
                currentRecord.setPassword(passwordField.getText().toString());
                currentRecord.name = siteField.getText().toString();
                currentRecord.url = urlField.getText().toString();
                currentRecord.note = noteField.getText().toString();
                currentRecord.logo = iconUrl;
            } catch (Exception e) {
                modified = true;
            }
            // A new record is appended to the shared list, and selectedIndex points at it so that
            // later saves and deletes treat it as the selected entry; a new record is always
            // saved.
            if (SafeListActivity.selectedIndex == -1) {//nouvel enregistrement
                SafeListActivity.passwords.add(SafeActivity.currentRecord);
                SafeListActivity.selectedIndex = SafeListActivity.passwords.lastIndexOf(SafeActivity.currentRecord);
                modified = true;
            }
            if (modified) {
                // The timestamp changes only when the record is actually saved, and the list
                // adapter is told to refresh before the file is written.
                currentRecord.timestamp = System.currentTimeMillis();
                SafeListActivity.adapter.notifyDataSetChanged();
                // On a failed save the screen stays open with a message, so the user can try
                // again; it closes only after success or when nothing changed.
                if (saveData(this, false) != 0) {
                    Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Returns 0 on success, -1 if the file could not be recreated, -2 if encryption failed or an error occurred.
    public static int saveData(Context activity, boolean bLocalOnly) {
        // Starts as -2, so an exception anywhere below returns -2 after a toast.
        int result = -2;
        try {
            // IDs are assigned before the list is serialized.
            SafeListActivity.assignIds();
            File safeFile = SafeListActivity.getDataFile(activity.getString(R.string.filename), activity);
            String inputText="";
            boolean flag = safeFile.exists();
            if (flag)
            {
                FileInputStream fileInputStream = new FileInputStream(safeFile);
                InputStreamReader inputReader= new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputReader);
                // Lines are joined without separators, and this previous text is kept only as a
                // fallback if encryption fails.
                String s= bufferedReader.readLine(); StringBuilder tmp = new StringBuilder();
                while (s!= null){ tmp.append(s); s = bufferedReader.readLine(); }
                fileInputStream.close(); inputText = tmp.toString();
                // Here flag becomes true only when the old file existed and could not be deleted,
                // which leads to -1 below.
                flag = !safeFile.delete();
            }
            if (!flag && safeFile.createNewFile()) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(safeFile), "UTF-8");
                // The list is serialized as a copy.
                String json = new Gson().toJson(new ArrayList<>(SafeListActivity.passwords));
                if (json.isEmpty()==false) {
                    String outputText = AuthActivity.encrypt(activity, json);
                    // An empty ciphertext counts as a failed encryption: the previous file text is
                    // written back and -2 is returned.
                    if (outputText.isEmpty()) {
                        // keep the previous content when encryption fails
                        outputStreamWriter.write(inputText);
                        outputStreamWriter.close();
                        return -2;
                    } else {
                        outputStreamWriter.write(outputText);
                        outputStreamWriter.close();
                        // The upload happens after the writer is closed, so the complete file is
                        // sent; it is skipped for local-only saves or when
                        // MainActivity.driveStorage is null.
                        if (!bLocalOnly) {
                            DriveSyncHelper driveStorage = MainActivity.driveStorage;
                            if (driveStorage != null) driveStorage.upload(activity, safeFile);
                        }
                        result = 0;
                    }
                }
                else{
                    outputStreamWriter.write(json);
                    outputStreamWriter.close();
                    result = 0;
                }
            } else {
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Opens the URL field's text in WebViewActivity under the "key_url" extra; with an empty field
     * it only shows a message.
     */
    public void onOpenURL(View view) {
        if (!urlField.getText().toString().isEmpty()) {
            Intent myIntent = new Intent(SafeActivity.this, WebViewActivity.class);
            myIntent.putExtra("key_url", urlField.getText().toString());
            SafeActivity.this.startActivity(myIntent);
        } else {
            Toast.makeText(this, getString(R.string.url_empty), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // action_cart closes the screen without saving, and action_delete hands removal of the
            // record to SafeListActivity.confirmRemove.
            case R.id.action_cart: finish(); return true;
            case R.id.action_delete: SafeListActivity.confirmRemove (this, true); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRandomPassword(View view) {
        // Only the field changes here; currentRecord receives the new password when onOK runs.
        passwordField.setText(generateRandomPassword(16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns, including after the icon picker, so a new iconUrl
        // shows without further code; iconUrl may still be null for a new record.
        UpdateIconActivity.loadIcon(this, iconView, iconUrl, currentRecord.name, true);
    }

    public void onSeePassword(View view) {
        // passwordVisible tracks the current mode, so each tap switches between masked and plain
        // text.
        if (passwordVisible) passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
       else passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        passwordVisible = !passwordVisible;
    }

    ActivityResultLauncher<Intent > iconPickerLauncher;

    /**
     * The picker opens only when logos are enabled and the site name passes isValidSiteName; it
     * receives the name and current iconUrl, and its answer arrives in the iconPickerLauncher
     * callback.
     */
    public void onSiteIcon(View view) {
        if (!SafeListActivity.noLogo){
            if (UpdateIconActivity.isValidSiteName(siteField.getText().toString() )) {
                Intent iconIntent = new Intent(SafeActivity.this, UpdateIconActivity.class);
                iconIntent.putExtra("site_name_key", siteField.getText().toString());
                iconIntent.putExtra("icon_url_key", iconUrl);
                iconPickerLauncher.launch(iconIntent);
            }
            else Toast.makeText(this, getString(R.string.site_invalid_char), Toast.LENGTH_LONG).show();
        }
    }
}
