/*
 * Tests the home screen and both lists. It covers home navigation and its banner, downloading the
 * sites list and downloading it again, use-count ordering with taps that count, save and open the
 * URL, reading the file from the first external directory when a second one appears, the editing
 * list's tap and long-press, and sort toggles with search filtering. shownNames reads the
 * adapter's current entries after sorting and filtering, as the user sees them. tap builds the
 * real row view for the position, clicks it and runs the looper.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SafeListActivityTest {

    @Before
    public void setUp() {
        SafeListActivity.noLogo = false;
    }

    private static ArrayList<String> shownNames(SafeListActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (PasswordEntry entry : ((PasswordAdapter) activity.listView.getAdapter()).getShownEntries()) names.add(entry.name);
        return names;
    }

    private static void tap(SafeListActivity activity, int position) {
        ListView list = activity.listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /**
     * Each button or menu item starts the screen named in its assertion, and the cart item
     * finishes the home screen.
     */
    @Test
    public void homeShowsTheBannerAndOpensTheListsAndMenus() {
        SafeBrowserActivity home = Robolectric.setupActivity(SafeBrowserActivity.class);
        assertTrue(home.findViewById(R.id.adView) instanceof AdView);
        home.onBrowser(null);
        assertEquals(SafeListActivity.class.getName(), nextStarted(home));
        home.onSafe(null);
        assertEquals(SafeList2Activity.class.getName(), nextStarted(home));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_parameter));
        assertEquals(SafeParameterActivity.class.getName(), nextStarted(home));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_upd_pwd));
        assertEquals(UpdatePwdActivity.class.getName(), nextStarted(home));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeDownloadsTheSitesListOnceAndAgainAfterATinyOne() throws Exception {
        // The body sits in a one-element array so the server handler can serve a different body
        // later in the test.
        byte[][] body = {("<sites><record name=\"Alpha\" url=\"https://alpha.example\" logo=\"\" note=\"\"/>"
                + "<record name=\"Beta Bank\" url=\"https://beta.example\" logo=\"\" note=\"branch 12\"/></sites>").getBytes()};
        AtomicInteger requests = new AtomicInteger();
        // Port 0 makes the system pick a free port, which the URL handler reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/passwordkeeper/sites.xml", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body[0].length);
            exchange.getResponseBody().write(body[0]);
            exchange.close();
        });
        server.start();
        // The name server's part: downloads.example is this machine's server, other hosts are unknown.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals("downloads.example")) throw new UnknownHostException(url.getHost());
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
        try {
            SafeActivity.siteRecords.clear();
            Robolectric.setupActivity(SafeBrowserActivity.class);
            // The first home screen downloads the two records and the sites version becomes 1; the
            // editor's spinner then offers both records.
            idleUntil(() -> SafeBrowserActivity.getSitesVersion(context()) == 1);
            assertEquals(1, SafeBrowserActivity.getSitesVersion(context()));
            saveEntries("secret");
            SafeActivity editor = newEntryEditor(Robolectric.setupActivity(SafeList2Activity.class));
            assertEquals(2, ((Spinner) editor.findViewById(R.id.spinner)).getCount());
            // The file is present and the version is 1, so this home screen makes no request, as
            // the later count of 2 shows.
            Robolectric.setupActivity(SafeBrowserActivity.class);

            // Worked sequence: the body becomes "<sites/>" (8 bytes) and the file is deleted, so
            // the next home screen downloads it (request 2). The one after that downloads again
            // (request 3) because the file holds no records, and the version is 0.
            body[0] = "<sites/>".getBytes();
            File sites = SafeBrowserActivity.getSitesFile(context());
            assertTrue(sites.delete());
            Robolectric.setupActivity(SafeBrowserActivity.class);
            idleUntil(() -> sites.length() == body[0].length);
            assertEquals(2, requests.get());
            Robolectric.setupActivity(SafeBrowserActivity.class);
            idleUntil(() -> requests.get() == 3);
            assertEquals(3, requests.get());
            assertEquals(0, SafeBrowserActivity.getSitesVersion(context()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void browseShowsMostUsedFirstAndATapCountsSavesAndOpensTheUrl() throws Exception {
        // Use counts 1, 5 and 0 give the shown order bank, alpha, nourl. Tapping position 1 opens
        // alpha's URL and raises its count from 1 to 2, and the saved file now holds the sorted
        // order, with alpha at index 1.
        saveEntries("secret", entry("alpha", "https://alpha.example", 1), entry("bank", "https://bank.example", 5), entry("nourl", "", 0));
        SafeListActivity activity = Robolectric.setupActivity(SafeListActivity.class);
        assertEquals(java.util.Arrays.asList("bank", "alpha", "nourl"), shownNames(activity));

        tap(activity, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://alpha.example", web.getStringExtra("key_url"));
        PasswordEntry saved = load().get(1);
        assertEquals("alpha", saved.name);
        assertEquals(2, saved.useCount);

        // "nourl" has an empty URL, so the tap shows no_url_found followed by the site name
        // instead of opening a page.
        tap(activity, 2);
        assertEquals(activity.getString(R.string.no_url_found) + " nourl", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesSavedBeforeACardIsInsertedAreStillFound() throws Exception {
        saveEntries("secret", entry("bank", "https://bank.example", 0));
        // The wrapper reports two external directories: the real first one plus a private "card"
        // directory. Loading returns 0 and still finds "bank", saved under the first directory.
        Context withCard = new ContextWrapper(context()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{super.getExternalFilesDirs(type)[0], getDir("card", MODE_PRIVATE)};
            }
        };
        assertEquals(0, SafeListActivity.loadPasswords(withCard, false));
        assertEquals("bank", SafeListActivity.passwords.get(0).name);
    }

    /**
     * With no entries the list has 0 rows, and a new entry opens the editor with selectedIndex -1.
     * Then the tap on position 1 opens "bank" as currentRecord, and a long press on position 0
     * followed by confirmation removes "alpha" from the shown list and from the file.
     */
    @Test
    public void safeListOpensTheEditorRemovesOnLongPressAndStartsNewEntries() throws Exception {
        saveEntries("secret");
        SafeList2Activity activity = Robolectric.setupActivity(SafeList2Activity.class);
        assertEquals(0, activity.listView.getCount());
        activity.onNewPassword(null);
        assertEquals(SafeActivity.class.getName(), nextStarted(activity));
        assertEquals(-1, SafeListActivity.selectedIndex);

        saveEntries("secret", entry("alpha", "https://alpha.example", 2), entry("bank", "https://bank.example", 1));
        activity = Robolectric.setupActivity(SafeList2Activity.class);
        tap(activity, 1);
        assertEquals(SafeActivity.class.getName(), nextStarted(activity));
        assertEquals("bank", SafeActivity.currentRecord.name);

        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(java.util.Arrays.asList("bank"), shownNames(activity));
        assertEquals("bank", load().get(0).name);
        assertEquals(1, load().size());
    }

    /**
     * Each sort item reverses its order on a second press, so the first name of one order is the
     * last of the other. Whichever alphabetic order starts with "alpha" must be alpha, bank,
     * carrot, and the use order starting with "bank" must be bank (5), carrot (3), alpha (1).
     */
    @Test
    public void sortsToggleAndSearchFiltersTheRowsThatTapsOpen() throws Exception {
        saveEntries("secret", entry("alpha", "https://alpha.example", 1), entry("bank", "https://bank.example", 5),
                entry("carrot", "https://carrot.example", 3));
        SafeListActivity activity = Robolectric.setupActivity(SafeListActivity.class);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_alphabetic_sort));
        ArrayList<String> first = shownNames(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_alphabetic_sort));
        ArrayList<String> second = shownNames(activity);
        assertEquals(first.get(0), second.get(2));
        assertEquals(java.util.Arrays.asList("alpha", "bank", "carrot"), first.get(0).equals("alpha") ? first : second);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        first = shownNames(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        second = shownNames(activity);
        assertEquals(first.get(0), second.get(2));
        assertEquals(java.util.Arrays.asList("bank", "carrot", "alpha"), first.get(0).equals("bank") ? first : second);

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("car", false);
        idleUntil(() -> activity.listView.getAdapter().getCount() == 1);
        assertEquals(java.util.Arrays.asList("carrot"), shownNames(activity));
        tap(activity, 0);
        assertEquals("https://carrot.example", shadowOf(activity).getNextStartedActivity().getStringExtra("key_url"));
    }
}
