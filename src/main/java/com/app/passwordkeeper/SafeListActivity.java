/*
 * Shows the saved password entries as a list and keeps them in a static list that the editor, the
 * adapter and the sync code all share. onCreate loads the data file through loadPasswords, sorts
 * it by use count, and routes taps to openPassword and long presses to selectForRemoval using the
 * adapter's shown entries. Menu actions re-sort the list, open the settings, or start a cloud
 * sync. startSync asks the drive helper for the cloud copy, and the main-thread handler receives
 * it. Depending on pendingSync, the handler either merges it with mergeCloudData or writes it over
 * the local file, then recreates the activity so onCreate reloads the list from disk.
 */
package com.app.passwordkeeper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ALL")
public class SafeListActivity extends BaseActivity {
    /**
     * Static, so every screen and helper works on one list. loadPasswords replaces the whole
     * object when it parses the file, so code that held the earlier list object no longer sees the
     * current entries.
     */
    @SerializedName("m_safe_list")
    public static ArrayList<PasswordEntry> passwords = new ArrayList<>();
    /**
     * Index of the chosen entry. onNewPassword sets it to -1 to mark a new item rather than a
     * selection.
     */
    public static int selectedIndex;

    /**
     * When set, taps open the editor and long presses offer removal. When clear, taps open the url
     * and long presses do nothing. initLayout clears it on every create.
     */
    protected static boolean editMode;

    protected ListView listView;
    /**
     * Static and rebuilt on each sort, so the click listeners and confirmRemove reach whichever
     * adapter was created last.
     */
    public static PasswordAdapter adapter;

    /**
     * Sort directions for the next call. They are static, so they persist across recreate. Both
     * start false, so the first name sort gives Z to A and the first use-count sort puts the
     * highest counts first.
     */
    private static boolean sortNameAscending = false;
    private static boolean sortUseCountAscending = false;
    /**
     * Set by startSync. True means the handler merges the cloud list; false means it overwrites
     * the local file with the cloud content.
     */
    private boolean pendingSync;

    /**
     * Loaded from preferences. It selects the plain single-line row layout instead of the logo row
     * whenever an adapter is built.
     */
    public static boolean noLogo;
    /**
     * Public and static so a message carrying the cloud content under the key CLOUD_DATA can be
     * sent to it from outside this activity. It is rebuilt on each onCreate and bound to the main
     * looper.
     */
    public static Handler handler;

    /**
     * Records the choice, bumps its use count and saves before leaving the list. In edit mode
     * it opens the entry editor; otherwise it opens the entry's url, which must not be null. An
     * empty url only shows a toast.
     */
    public static void openPassword(Activity activity, ArrayList<PasswordEntry> entries, int index)
    {
        selectedIndex = index;

        SafeActivity.currentRecord = entries.get(index);
        // useCount drives the most-used-first order in onCreate and in sortByUseCount. It is
        // incremented before saveData so the new count is persisted.
        SafeActivity.currentRecord.useCount++;

        SafeActivity.saveData(activity, true);
        if (editMode) {
            activity.startActivity(new Intent(activity, SafeActivity.class));
        } else {
            if (SafeActivity.currentRecord.url.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.no_url_found) + ' ' + SafeActivity.currentRecord.name, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("key_url", SafeActivity.currentRecord.url);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Does nothing unless editMode is set. Otherwise it selects the entry and asks for
     * confirmation before removing it.
     */
    public static void selectForRemoval(Activity activity, ArrayList<PasswordEntry> entries, int index)
    {
        if (editMode) {
            SafeActivity.currentRecord = entries.get(index);
            // False keeps this list screen open after the removal.
            confirmRemove(activity, false);
        }
    }

    /**
     * Linear search by id over the static list, comparing with equals. It returns -1 when no entry
     * matches, and mergeCloudData then only appends the cloud entry.
     */
    private int indexOfId(Long id)
    {
        int size = passwords.size();
        for (int i=0; i<size; i++) {
            if (passwords.get(i).id.equals(id))
                return i;
        }
        return -1;
    }

    /**
     * Sorts the shared list by name, ignoring case, in the direction held by sortNameAscending,
     * then flips the flag so the next tap reverses. Example: {b, A, c} gives c, b, A on the first
     * call and A, b, c on the second. A new adapter is built and set so the rows and the static
     * adapter follow the new order. Any failure is only printed.
     */
    private void sortByName()
    {
        try
        {
            Collections.sort(passwords, new Comparator<PasswordEntry>() {
                @Override
                public int compare(PasswordEntry s1, PasswordEntry s2)
                {
                    if (sortNameAscending)
                        return s1.name.compareToIgnoreCase(s2.name);
                    else
                        return s2.name.compareToIgnoreCase(s1.name);
                }
            });
            sortNameAscending = !sortNameAscending;

            // Update the adapter (rendering)
            if (noLogo)
                adapter = new PasswordAdapter(this, android.R.layout.simple_list_item_1, passwords);
            else
                adapter = new PasswordAdapter(this, R.layout.safe_list_adapter, passwords);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Orders by useCount. The first call puts the most used entries first, and
     * each later call reverses the order.
     */
    private void sortByUseCount()
    {
        try
        {
            Collections.sort(passwords, new Comparator<PasswordEntry>() {
                @Override
                public int compare(PasswordEntry s1, PasswordEntry s2)
                {
                    if (sortUseCountAscending)
                        return Integer.compare(s1.useCount, s2.useCount);
                    else
                        return Integer.compare(s2.useCount, s1.useCount);
                }
            });
            sortUseCountAscending = !sortUseCountAscending;

            // Update the adapter (rendering)
            if (noLogo)
                adapter = new PasswordAdapter(this, android.R.layout.simple_list_item_1, passwords);
            else
                adapter = new PasswordAdapter(this, R.layout.safe_list_adapter, passwords);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fills in missing identifiers before a sync, because mergeCloudData and indexOfId match
     * entries by id. A zero uid becomes the object's identity hash, and a zero id takes the
     * entry's timestamp.
     */
    public static void assignIds()
    {
        for (PasswordEntry passwordEntry: passwords) {
            // Entries without uid get one from their identity hash
            if (passwordEntry.uid == 0)
                passwordEntry.uid = System.identityHashCode(passwordEntry);
            // Entries without id take their timestamp
            if (passwordEntry.id == 0)
                passwordEntry.id = passwordEntry.timestamp;
        }
    }

    /**
     * Called with true from the sync menu item, which leads to a merge. Called with false after
     * confirmReplace, which leads to the local file being replaced by the cloud copy. Ids are
     * filled in first so the merge can match entries. Without a drive helper it only logs and
     * shows a toast, and pendingSync keeps its previous value.
     */
    private void startSync(boolean confirm)
    {
        assignIds();
        DriveSyncHelper driveHelper = MainActivity.driveStorage;
        if (driveHelper != null) {
            pendingSync = confirm;
            driveHelper.downloadFromDrive(this);
        } else {
            final String USE_NO_DRIVE_STORAGE = getString(R.string.not_sign_in);
            Log.e("SAFE", USE_NO_DRIVE_STORAGE);
            Toast.makeText(this, USE_NO_DRIVE_STORAGE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks before the download that replaces the local data. Only the positive button starts the
     * replacing sync; any other button does nothing.
     */
    private void confirmReplace()
    {
        /*
         * Confirmation handler for replacing the database
         */
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startSync(false);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmation));
        builder.setMessage(getString(R.string.replace_database))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Makes the local list match the cloud list in two passes and saves only if something changed.
     * Example: local {A(id 1), B(id 2)}, cloud {A'(id 1), C(id 3)}. Pass 1 replaces A with A' and
     * appends C, giving {B, A', C}. Pass 2 removes B because id 2 is not in the cloud, giving {A',
     * C}; modifications = 3. Content that does not decrypt or parse leaves the list alone and
     * returns false.
     */
    private boolean mergeCloudData(String cloudContent)
    {
        // Decrypt cloud content
        String decryptedContent = AuthActivity.decrypt(this, cloudContent);

        // Parse cloud list
        Gson gson = new Gson();
        Type listType = new TypeToken<List<PasswordEntry>>() {}.getType();
        // A false return from this method makes the handler skip both recreate and the success
        // toast.
        List<PasswordEntry> decryptedCloudList = gson.fromJson(decryptedContent, listType);
        if (decryptedCloudList == null) {
            Toast.makeText(this, getString(R.string.synchro_failed), Toast.LENGTH_LONG).show();
            return false;
        }

        int modifications = 0;

        // 1. New additions or updates ---
        ArrayList<PasswordEntry> oldList = new ArrayList<>(passwords) ;
        // Scans against the snapshot oldList, so passwords can be changed inside the loop without
        // disturbing the scan.
        Iterator<PasswordEntry> it = decryptedCloudList.iterator();
        while(it.hasNext()){
            PasswordEntry item = it.next();
            boolean foundItem = false;
            Iterator<PasswordEntry> it2 = oldList.iterator();
            while(it2.hasNext()){
                PasswordEntry existingItem = it2.next();
                // A cloud entry equal to a local one needs no change; any other cloud entry is
                // treated as new or updated.
                if (existingItem.equals(item)) {
                    foundItem = true;
                    break;
                }
            }
            if (foundItem)
                continue;
            // New updated item here
            Log.e("CLOUD", item.name + " (" + item.timestamp + ") updated");
            // A local entry with the same id is removed, so its updated copy ends up at the end of
            // the list.
            int ix = indexOfId(item.id);
            if (ix != -1)
                passwords.remove(ix);
            passwords.add(item);
            modifications++;
        }

        // 2. New deletions
        oldList = new ArrayList<>(passwords) ;
        // Pass 2 takes a fresh snapshot that includes the results of pass 1. It then removes each
        // local entry whose id is absent from the cloud list. Entries just appended from the cloud
        // stay, because their ids are in that list.
        Iterator<PasswordEntry> it3 = oldList.iterator();
        while(it3.hasNext()) {
            PasswordEntry item = it3.next();
            boolean foundItem = false;
            it = decryptedCloudList.iterator();
            while(it.hasNext()){
                PasswordEntry item2 = it.next();
                if (item2.id.equals(item.id)) {
                    foundItem = true;
                    break;
                }
            }
            if (!foundItem) {
                passwords.remove(item);
                modifications++;
            }
        }

        // Writes only when something changed. The handler recreates the activity in either case,
        // which reloads the list from disk.
        if (modifications > 0)
            SafeActivity.saveData(this, false);
        return true;
    }

    /**
     * Removes SafeActivity.currentRecord from the shared list after a yes, so callers must set
     * currentRecord first. exitAfterRemove finishes the given activity after the removal. A
     * nonzero result from saveData is reported as a save failure.
     */
    public static void confirmRemove(Activity activity, boolean exitAfterRemove) {
        /*
         * Confirmation handler for remove item
         */
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        passwords.remove(SafeActivity.currentRecord);
                        adapter.notifyDataSetChanged();
                        if (SafeActivity.saveData(activity, false) != 0)
                            Toast.makeText(activity, activity.getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                        if (exitAfterRemove)
                            activity.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.confirmation));
        builder.setMessage(activity.getString(R.string.remove_item) +" " + SafeActivity.currentRecord.name + " ?")
                .setPositiveButton(activity.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Builds a path inside the app-specific external files directory. The file does not have to
     * exist yet.
     */
    public static File getDataFile(String filename, Context context)
    {
        File[] extdir = ContextCompat.getExternalFilesDirs(context, null);
        // Uses the primary app-specific external directory, which stays the same when a card
        // is inserted or removed.
        return new File(extdir[0], filename);
    }

    /**
     * Read data file
     *
     * Return an error code >= 0 for success
     *     = -1 for file not exists
     *        -2 for decryption or parsing error
     */
    public static int loadPasswords(Context context, boolean cloudSync) {
        try {
            File srcFile = getDataFile(context.getString(R.string.filename), context);
            // A missing file returns -1 and leaves passwords untouched.
            if (srcFile.exists()) {
                InputStream inputStream = new FileInputStream(srcFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder result = new StringBuilder();
                String receiveString;
                // readLine strips line breaks, so a file written over several lines is joined into
                // one string before decryption.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    result.append(receiveString);
                }
                inputStream.close();
                // A cloud check must not disturb the shown list, so only a normal load clears it.
                if (!cloudSync && passwords != null) {
                    passwords.clear();
                }
                String decryptedContent = result.toString();
                // An empty file counts as an empty safe: it returns 0 with the list already
                // cleared.
                if (decryptedContent.isEmpty())
                    return 0;

                decryptedContent = AuthActivity.decrypt(context, decryptedContent);
                // An empty result from decrypt is treated as a failed decryption.
                if (decryptedContent.isEmpty())
                    return -2;
                Gson gson = new Gson();
                Type listType = new TypeToken<List<PasswordEntry>>() {}.getType();
                if (cloudSync) {
                    // Only checks that the content parses
                    gson.fromJson(decryptedContent, listType);
                } else {
                    passwords = gson.fromJson(decryptedContent, listType);
                }
                return 0;
            }
            return -1;
        }
        catch (JsonSyntaxException e) {
            // Content that decrypts but fails to parse is reported to the user as a wrong
            // password.
            Toast.makeText(context, context.getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
            return -2;
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            return -2;
        }
    }

    protected void initLayout()
    {
        editMode = false;
        setContentView(R.layout.activity_list_safe_browser);
    }

    protected void findViews()
    {
        listView = findViewById(R.id.lv_safeList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initLayout();
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // loadPasswords clears the list only when the file exists. This clear keeps a missing file
        // from leaving the previous contents on screen.
        passwords.clear();
        loadPasswords(this, false);
        // initLayout has just cleared editMode, so in this class the empty-safe toast shows
        // whenever nothing was loaded.
        if (passwords.isEmpty() && !editMode) {
            Toast.makeText(this, getString(R.string.no_password), Toast.LENGTH_LONG).show();
        }
        findViews();
        // Most used entries first
        Collections.sort(passwords, new Comparator<PasswordEntry>() {
            @Override
            public int compare(PasswordEntry s1, PasswordEntry s2) {
                return Integer.compare(s2.useCount, s1.useCount);
            }
        });
        // The row layout follows noLogo, so a settings change takes effect the next time an
        // adapter is built here.
        if (noLogo)
            adapter = new PasswordAdapter(this, android.R.layout.simple_list_item_1, passwords);
        else
            adapter = new PasswordAdapter(this, R.layout.safe_list_adapter, passwords);
        listView.setAdapter(adapter);
        // A row stands at the same index in the list that the adapter shows, filtered or not.
        listView.setOnItemClickListener((parent, view, position, id) ->
                openPassword(this, adapter.getShownEntries(), position));
        // Returning true consumes the long press.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            selectForRemoval(this, adapter.getShownEntries(), position);
            return true;
        });
        // With pendingSync set, a failed merge stops here. Otherwise the cloud content is merged
        // or written over the local file, and recreate reruns onCreate so the list is reloaded
        // from disk before the success toast.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message inputMessage) {
                Bundle inputData = inputMessage.getData();
                String cloudContent = (String)inputData.get("CLOUD_DATA");
                if (pendingSync) {
                    if (!mergeCloudData(cloudContent)) return true;
                } else
                    AuthActivity.saveFileContent(SafeListActivity.this, cloudContent);
                recreate();
                Toast.makeText(SafeListActivity.this, getString(R.string.synchro_ok), Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }


    /**
     * Inflate menu resource action
     * @param menu the menu to be initialized.
     * @return action map
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Each keystroke narrows the rows through the adapter's filter. Returning false on submit
        // leaves the submit to the SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * New password button handler
     * @param view
     */
    public void onNewPassword(View view)
    {
        // No selection: new item
        selectedIndex = -1;
        // Open the editor for the new password
        startActivity(new Intent(SafeListActivity.this, SafeActivity.class));
    }

    /**
     * Menu handler
     *
     * @param item selected
     * @return action
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_parameter:
                startActivity(new Intent(SafeListActivity.this, SafeParameterActivity.class));
                break;
            // The SearchView in the action bar does the searching, so selecting the item itself
            // does nothing.
            case R.id.action_search:
                break;
            case R.id.action_alphabetic_sort:
                sortByName();
                break;
            case R.id.action_sort:
                sortByUseCount();
                break;
            case R.id.action_cart:
                finish();
                break;
            // Sync merges the cloud copy into the local list. Download asks for confirmation first
            // and then replaces the local data with the cloud copy.
            case R.id.action_synchro:
                startSync(true);
                break;
            case R.id.action_download:
                confirmReplace();
                break;
            // Unknown items go to the base class.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
