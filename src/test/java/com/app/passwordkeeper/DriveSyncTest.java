/*
 * Runs Drive synchronisation against a local DriveServer, with a real Drive client whose root URL
 * points at it. The tests cover sign-in results, merging the local and Drive copies by id, an
 * empty Drive file, downloads that replace the local file, saves that create and then update a
 * single Drive file, restoring on login when there is no local file, and an empty Drive. connect()
 * puts a DriveSyncHelper in the static MainActivity.driveStorage, where the app code finds Drive,
 * and tearDown clears it and stops the server. Uploads and syncs finish asynchronously, so each
 * test waits with idleUntil for a visible effect before it asserts.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import drive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    private DriveServer server;
    private Drive drive;

    @Before
    public void setUp() throws IOException {
        SafeListActivity.noLogo = true;
        // A new server for each test means each test starts with an empty Drive. The null request
        // initializer adds no credentials, and setRootUrl sends every call to the local server.
        server = DriveServer.start();
        drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
    }

    @After
    public void tearDown() {
        // The helper is cleared before the server stops, so no later test finds a helper bound to
        // a dead server.
        MainActivity.driveStorage = null;
        server.stop();
    }

    private void connect() {
        MainActivity.driveStorage = new DriveSyncHelper(drive);
    }

    /**
     * Wrapping the checked IOException lets these helpers be called without a throws clause,
     * including inside the lambdas given to idleUntil.
     */
    private List<File> driveFiles() {
        try {
            return drive.files().list().execute().getFiles();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] media(String fileId) {
        try {
            return drive.files().get(fileId).executeMediaAsInputStream().readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The names in the Drive copy, decrypted under the session password; null without a copy. */
    private List<String> driveNames() {
        // Only the first listed file is read. Its bytes are read as UTF-8, decrypted with the
        // session key, then parsed as a JSON list of entries; a parse that yields null also gives
        // null.
        List<File> files = driveFiles();
        if (files.isEmpty()) return null;
        String content = new String(media(files.get(0).getId()), StandardCharsets.UTF_8);
        List<PasswordEntry> entries = new Gson().fromJson(AuthActivity.decrypt(context(), content), new TypeToken<List<PasswordEntry>>() {}.getType());
        return entries == null ? null : names(entries);
    }

    /**
     * Keeps the list order, so comparisons also check the order of entries.
     */
    private static List<String> names(List<PasswordEntry> entries) {
        List<String> names = new ArrayList<>();
        for (PasswordEntry entry : entries) names.add(entry.name);
        return names;
    }

    /** Writes the entries locally and, connected, uploads them as the Drive copy. */
    private void putOnDrive(PasswordEntry... entries) throws Exception {
        // The entries are saved locally under "secret", then saveData with the helper connected
        // uploads them. The wait ends once Drive holds the same names in the same order, and the
        // assert that follows fails the test if the wait ended without a match.
        saveEntries("secret", entries);
        connect();
        SafeActivity.saveData(context(), false);
        List<String> expected = names(java.util.Arrays.asList(entries));
        idleUntil(() -> expected.equals(driveNames()));
        assertEquals(expected, driveNames());
    }

    /**
     * Sets id and timestamp directly, because the merge test depends on both values.
     */
    private static PasswordEntry withId(PasswordEntry entry, long id, long timestamp) {
        entry.id = id;
        entry.timestamp = timestamp;
        return entry;
    }

    /** The sign-in screen that MainActivity asked for, passing over the permission request. */
    private static Intent signInRequest(MainActivity main) {
        // the button that SignInButton draws inside itself
        ((ViewGroup) main.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // The sign-in click may start a permission request first, so those intents are skipped
        // until the sign-in intent is found.
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivityForResult().intent;
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * A failed sign-in puts the status message in a toast, still opens AuthActivity and leaves
     * driveStorage null. A successful one, carrying an account, builds the Drive helper and then
     * opens AuthActivity.
     */
    @Test
    public void signInBuildsTheDriveHelperAndAFailureStillOpensAuth() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent signIn = signInRequest(main);
        // The result intent is built by hand, with the status under "googleSignInStatus" and, on
        // success, the account under "googleSignInAccount".
        Intent failed = new Intent().putExtra("googleSignInStatus", new Status(12501, "sign-in canceled"));
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, failed);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sign-in canceled"));
        assertEquals(AuthActivity.class.getName(), nextStarted(main));
        assertNull(MainActivity.driveStorage);

        signIn = signInRequest(main);
        Intent account = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")));
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, account);
        idle();
        assertNotNull(MainActivity.driveStorage);
        assertEquals(AuthActivity.class.getName(), nextStarted(main));
    }

    /**
     * Without a helper, sync only shows not_sign_in. Worked merge: Drive has id 1 "alpha2"
     * (timestamp 11) and id 3 "carrot"; local has id 1 "alpha" (timestamp 10) and id 2 "bank".
     * After the sync, id 1 holds "alpha2" from the later copy, "carrot" is added and "bank" is
     * gone, both in the file and in SafeListActivity.passwords.
     */
    @Test
    public void syncMergesTheDriveCopyById() throws Exception {
        saveEntries("secret", entry("alpha", "", 0));
        SafeListActivity list = Robolectric.setupActivity(SafeListActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchro));
        assertEquals(list.getString(R.string.not_sign_in), ShadowToast.getTextOfLatestToast());

        PasswordEntry changed = withId(entry("alpha2", "", 0), 1, 11);
        putOnDrive(changed, withId(entry("carrot", "", 0), 3, 30));
        // putOnDrive also wrote the local file, so it is rewritten here after the upload to make
        // the two copies differ.
        saveEntries("secret", withId(entry("alpha", "", 0), 1, 10), withId(entry("bank", "", 0), 2, 20));
        connect();
        SafeListActivity synced = Robolectric.setupActivity(SafeListActivity.class);
        synced.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchro));
        idleUntil(() -> synced.getString(R.string.synchro_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Arrays.asList("alpha2", "carrot"), names(load()));
        assertEquals(java.util.Arrays.asList("alpha2", "carrot"), names(SafeListActivity.passwords));
    }

    /**
     * A Drive file with the app's file name but zero bytes makes the sync report synchro_failed
     * and leaves the local "alpha" untouched.
     */
    @Test
    public void syncWithAnEmptyDriveCopyKeepsTheLocalList() throws Exception {
        drive.files().create(new File().setName(context().getString(R.string.filename)),
                new ByteArrayContent("text/plain", new byte[0])).execute();
        saveEntries("secret", entry("alpha", "", 0));
        connect();
        SafeListActivity list = Robolectric.setupActivity(SafeListActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchro));
        idleUntil(() -> list.getString(R.string.synchro_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(list.getString(R.string.synchro_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("alpha"), names(load()));
    }

    /**
     * The local list is empty, so opening it shows no_password. The search query "b" is set before
     * the sync, and afterwards the adapter still shows exactly one row, since "bank" matches the
     * filter.
     */
    @Test
    public void browseWithNoEntriesSaysSoAndSyncAndSearchWork() throws Exception {
        putOnDrive(entry("bank", "", 0));
        saveEntries("secret");
        connect();
        SafeListActivity list = Robolectric.setupActivity(SafeListActivity.class);
        assertEquals(list.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("b", false);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchro));
        idleUntil(() -> list.getString(R.string.synchro_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Arrays.asList("bank"), names(load()));
        assertEquals(1, SafeListActivity.adapter.getCount());
    }

    /**
     * The download asks for confirmation, and once it is accepted the local file is replaced by
     * the Drive copy: only "carrot" remains and the local "alpha" and "bank" are gone.
     */
    @Test
    public void downloadReplacesTheLocalFile() throws Exception {
        putOnDrive(entry("carrot", "", 0));
        saveEntries("secret", entry("alpha", "", 0), entry("bank", "", 0));
        connect();
        SafeListActivity list = Robolectric.setupActivity(SafeListActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> list.getString(R.string.synchro_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Arrays.asList("carrot"), names(load()));
    }

    /**
     * Each save waits until Drive holds as many names as the local list. One Drive file named
     * R.string.filename at the end shows that the second save updated the file instead of creating
     * another. A save after the server stops reports synchro_failed.
     */
    @Test
    public void savingAnEntryCreatesTheDriveFileThenUpdatesIt() throws Exception {
        saveEntries("secret");
        connect();
        SafeList2Activity list = Robolectric.setupActivity(SafeList2Activity.class);
        for (String site : new String[]{"alpha", "bank"}) {
            SafeActivity editor = newEntryEditor(list);
            SafeActivityTest.type(editor, R.id.editSite, site);
            editor.onOK(null);
            // The size is copied into a local variable so the lambda can use it, since it has to
            // be effectively final.
            int count = SafeListActivity.passwords.size();
            idleUntil(() -> {
                List<String> names = driveNames();
                return names != null && names.size() == count;
            });
        }
        assertEquals(1, driveFiles().size());
        assertEquals(list.getString(R.string.filename), driveFiles().get(0).getName());
        assertEquals(java.util.Arrays.asList("alpha", "bank"), driveNames());

        server.stop();
        SafeActivity editor = newEntryEditor(list);
        SafeActivityTest.type(editor, R.id.editSite, "carrot");
        editor.onOK(null);
        idleUntil(() -> list.getString(R.string.synchro_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(list.getString(R.string.synchro_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no local file, logging in restores the Drive copy and opens the home screen. With the
     * default preferences cleared as well, a dialog must be answered this time before the home
     * screen opens, and the hash of "secret" is saved anyway.
     */
    @Test
    public void loginWithoutALocalFileRestoresTheDriveCopy() throws Exception {
        putOnDrive(entry("bank", "", 0));
        assertTrue(dataFile().delete());
        AuthActivity auth = AuthActivityTest.login("secret");
        idleUntil(() -> dataFile().exists());
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(auth));
        assertEquals(java.util.Arrays.asList("bank"), names(load()));

        assertTrue(dataFile().delete());
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        auth = AuthActivityTest.login("secret");
        idleUntil(() -> dataFile().exists());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(auth));
        assertEquals(java.util.Arrays.asList("bank"), names(load()));
        assertEquals(AesCipher.hashPassword("secret"), AuthActivity.loadSavedPassword(context()));
    }

    /**
     * With a helper but nothing on Drive, the login shows a dialog and, once it is declined, goes
     * on as it would without Drive and saves the hash. A later sync reports synchro_failed and
     * uploads nothing, so Drive stays empty.
     */
    @Test
    public void anEmptyDriveGoesOnAsWithoutDrive() throws Exception {
        connect();
        AuthActivity auth = AuthActivityTest.login("secret");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(auth));
        assertEquals(AesCipher.hashPassword("secret"), AuthActivity.loadSavedPassword(context()));

        SafeList2Activity list = Robolectric.setupActivity(SafeList2Activity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchro));
        idleUntil(() -> list.getString(R.string.synchro_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(list.getString(R.string.synchro_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(driveFiles().isEmpty());
    }
}
