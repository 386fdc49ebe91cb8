/*
 * Tests the entry editor: a new entry with its defaults, editing in place, deleting, refusing to
 * save when the list can't be encrypted, filling fields from the cached sites file, and the
 * password generator, clipboard copies and URL opening. Before each test, default login and
 * password are switched on, cached site records are emptied and the one saved entry "alpha" is
 * shown in a SafeList2Activity.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeActivityTest {

    private SafeList2Activity list;

    @Before
    public void setUp() throws Exception {
        SafeListActivity.noLogo = false;
        AuthActivity.defaultLoginEnabled = true;
        AuthActivity.defaultPasswordEnabled = true;
        // Cleared so the spinner is filled from the sites file each test writes, not from records
        // an earlier test loaded.
        SafeActivity.siteRecords.clear();
        saveEntries("secret", entry("alpha", "https://alpha.example", 0));
        list = Robolectric.setupActivity(SafeList2Activity.class);
    }

    /**
     * A negative position opens a blank new-entry editor; any other position clicks that row and
     * opens the SafeActivity the click started.
     */
    private SafeActivity openEditor(int position) {
        if (position < 0) return newEntryEditor(list);
        list.listView.performItemClick(null, position, 0);
        return open(list, SafeActivity.class);
    }

    static String text(SafeActivity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    static void type(SafeActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * Worked case: the new entry is appended after "alpha", at index 1, with the expected default
     * login "alpha-login" and a generated 16-character alphanumeric password. Editing index 1
     * keeps 2 entries and changes only the login, and deleting index 0 leaves "bank" alone at
     * index 0.
     */
    @Test
    public void newEntryTakesDefaultsOkSavesEditChangesInPlaceAndDeleteRemoves() throws Exception {
        SafeActivity editor = openEditor(-1);
        assertEquals("alpha-login", text(editor, R.id.editLogin));
        assertTrue(text(editor, R.id.editPassword).matches("[0-9a-zA-Z]{16}"));
        type(editor, R.id.editSite, "bank");
        type(editor, R.id.editURL, "https://bank.example");
        type(editor, R.id.editNote, "main account");
        editor.onOK(null);
        assertTrue(editor.isFinishing());

        List<PasswordEntry> saved = load();
        assertEquals(2, saved.size());
        PasswordEntry bank = saved.get(1);
        assertEquals("bank", bank.name);
        assertEquals("alpha-login", bank.login);
        // The saved password is exactly the generated text the field showed, read back through
        // getPassword.
        assertEquals(text(editor, R.id.editPassword), bank.getPassword());
        assertEquals("https://bank.example", bank.url);
        assertEquals("main account", bank.note);

        editor = openEditor(1);
        assertEquals("bank", text(editor, R.id.editSite));
        type(editor, R.id.editLogin, "new-login");
        editor.onOK(null);
        saved = load();
        assertEquals(2, saved.size());
        assertEquals("new-login", saved.get(1).login);

        editor = openEditor(0);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        saved = load();
        assertEquals(1, saved.size());
        assertEquals("bank", saved.get(0).name);
    }

    @Test
    public void dataThatCannotBeSavedKeepsTheEditorOpenAndSaysSoOnDelete() {
        // a wrong password clears the session key, so the list can't be encrypted
        AuthActivity.checkPassword(context(), "wrong");
        // On a failed save the editor stays open so the typed data is not lost, and a save_failed
        // toast appears.
        SafeActivity editor = openEditor(-1);
        type(editor, R.id.editSite, "bank");
        editor.onOK(null);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        editor = openEditor(0);
        // The earlier save_failed toast is cleared first, so the assertion below can only pass on
        // a toast raised by the delete.
        ShadowToast.reset();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The sites file has two records, so the spinner has 2 items. Choosing index 1 copies the
     * name, URL and note of "Beta Bank" into the empty fields; idle() lets the selection listener
     * run first.
     */
    @Test
    public void siteSuggestionsFillAnEmptySiteFromTheCachedSitesFile() throws Exception {
        try (FileWriter writer = new FileWriter(SafeBrowserActivity.getSitesFile(context()))) {
            writer.write("<sites><record name=\"Alpha\" url=\"https://alpha.example\" note=\"\"/>"
                    + "<record name=\"Beta Bank\" url=\"https://beta.example\" logo=\"\" note=\"branch 12\"/></sites>");
        }
        SafeActivity editor = openEditor(-1);
        Spinner spinner = editor.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        idle();
        assertEquals("Beta Bank", text(editor, R.id.editSite));
        assertEquals("https://beta.example", text(editor, R.id.editURL));
        assertEquals("branch 12", text(editor, R.id.editNote));
    }

    /**
     * The generator replaces the password with a new 16-character one. Copying puts the login or
     * the password on the primary clip. Opening the URL starts a screen with "key_url", and an
     * empty URL gives a url_empty toast instead.
     */
    @Test
    public void toolsGenerateCopyAndOpenTheUrl() {
        SafeActivity editor = openEditor(0);
        String before = text(editor, R.id.editPassword);
        editor.onRandomPassword(null);
        assertTrue(text(editor, R.id.editPassword).matches("[0-9a-zA-Z]{16}"));
        assertNotEquals(before, text(editor, R.id.editPassword));

        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        editor.onCopyLogin(null);
        assertEquals("alpha-login", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        editor.onCopyPassword(null);
        assertEquals(text(editor, R.id.editPassword), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        editor.onOpenURL(null);
        assertEquals("https://alpha.example", shadowOf(editor).getNextStartedActivity().getStringExtra("key_url"));
        type(editor, R.id.editURL, "");
        editor.onOpenURL(null);
        assertEquals(editor.getString(R.string.url_empty), ShadowToast.getTextOfLatestToast());
    }
}
