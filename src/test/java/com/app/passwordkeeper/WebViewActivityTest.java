/*
 * Robolectric tests of the in-app browser and of the icon picker built on it. The first test opens
 * WebViewActivity with its url under key_url and checks three parts of it. Its context menu copies
 * the current entry's login or password, its key listener steps back through history, and its
 * ExternalLinkClient turns non-web links into intents. A second test serves a PNG from a local
 * HttpServer and follows it through UpdateIconActivity's download to the cache, the entry editor
 * and the list row. A third test checks that LogoViewActivity hands back a long-pressed image's
 * url.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Builds, creates and resumes the given browser class with its start url in the key_url extra.
     */
    private static WebViewActivity webScreen(Class<? extends WebViewActivity> type, String url) {
        return Robolectric.buildActivity(type, new Intent(context(), type).putExtra("key_url", url)).setup().get();
    }

    /** Long-presses the page on a hit of the given type and picks the context menu item. */
    private static void pressAndPick(WebViewActivity activity, int hitType, String extra, int item) {
        // The shadow web view returns this hit result, so the menu is built as if the press had
        // landed on an element of that type.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(hitType, extra));
        // ContextMenuBuilder is a platform-internal menu class that lets the test fill a real
        // context menu and fire the item with the given id without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.webView, null);
        menu.performIdentifierAction(item, 0);
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the clip's first item; this fails if nothing was copied, because the
        // primary clip is then null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String shownFrom(ImageView view) {
        // Robolectric's shadow bitmap keeps the path that a bitmap was decoded from, which shows
        // which file the view displays; the result is null when the view holds no bitmap drawable.
        return view.getDrawable() instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath() : null;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void webViewLoadsPastesTheChosenEntryGoesBackAndSendsLinksToTheirApps() throws Exception {
        // The menu items read from this static current record, which entry() fills with bank-login
        // and bank-password.
        SafeActivity.currentRecord = entry("bank", "https://bank.example", 0);
        WebViewActivity activity = webScreen(WebViewActivity.class, "https://bank.example/login");
        assertEquals("https://bank.example/login", shadowOf(activity.webView).getLastLoadedUrl());

        // Item 1 copies the login and item 2 the password of the current record to the clipboard.
        pressAndPick(activity, WebView.HitTestResult.EDIT_TEXT_TYPE, null, 1);
        assertEquals("bank-login", clipboard());
        pressAndPick(activity, WebView.HitTestResult.EDIT_TEXT_TYPE, null, 2);
        assertEquals("bank-password", clipboard());

        shadowOf(activity.webView).pushEntryToHistory("https://bank.example/");
        shadowOf(activity.webView).pushEntryToHistory("https://bank.example/login");
        // The page's key listener, as the web view hands it the back key
        Method listenerInfo = View.class.getDeclaredMethod("getListenerInfo");
        listenerInfo.setAccessible(true);
        Object listeners = listenerInfo.invoke(activity.webView);
        Field onKey = listeners.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        assertTrue(((View.OnKeyListener) onKey.get(listeners)).onKey(activity.webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The listener consumed the key and made exactly one goBack call, using the two history
        // entries pushed above.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        ExternalLinkClient client = new ExternalLinkClient(activity);
        // A plain https link stays in the web view (false), while mailto and tel links are handed
        // to the system as SENDTO and DIAL intents (true).
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://bank.example/next")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:help@bank.example")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:0123456789")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // a device with no dialer
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:0123456789")));
        assertEquals(Intent.ACTION_DIAL, ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                request("intent://scan/#Intent;scheme=bank;S.browser_fallback_url=https://bank.example/app;end")));
        assertEquals("https://bank.example/app", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void iconIsCheckedDownloadedToTheCacheShownAndHandedBack() throws Exception {
        // The path is relative, so this test must run from the module folder; the app's own
        // drawable supplies real PNG bytes.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_action_name.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
        try {
            SafeListActivity.noLogo = false;
            saveEntries("secret");
            SafeList2Activity list = Robolectric.setupActivity(SafeList2Activity.class);
            SafeActivity editor = newEntryEditor(list);
            SafeActivityTest.type(editor, R.id.editSite, "//");
            editor.onSiteIcon(null);
            assertEquals(editor.getString(R.string.site_invalid_char), ShadowToast.getTextOfLatestToast());

            // My:Bank is accepted, and the cached file below is named MyBank, without the colon.
            SafeActivityTest.type(editor, R.id.editSite, "My:Bank");
            editor.onSiteIcon(null);
            // The editor opens UpdateIconActivity for a result, and the test builds that screen
            // from the same intent.
            Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
            UpdateIconActivity icon = Robolectric.buildActivity(UpdateIconActivity.class, request).setup().get();
            ((EditText) icon.findViewById(R.id.editTextURLIcon)).setText(url);
            icon.onRefreshIcon(null);
            File cached = new File(icon.getCacheDir(), "MyBank");
            ImageView iconView = icon.findViewById(R.id.imageViewIcon);
            // The download runs off the main thread, so idleUntil polls for up to 200 rounds of 25
            // ms, about five seconds, until the view shows a bitmap.
            idleUntil(() -> shownFrom(iconView) != null);
            assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
            assertEquals(cached.getAbsolutePath(), shownFrom(iconView));

            icon.onOK(null);
            // Robolectric does not route results between activities, so the icon screen's result
            // intent is handed to the editor by hand.
            shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(icon).getResultIntent());
            editor.onOK(null);
            // The entry stores the downloaded url as its logo, while the list row shows the cached
            // file.
            assertEquals(url, load().get(0).logo);
            ImageView rowLogo = list.listView.getAdapter().getView(0, null, list.listView).findViewById(R.id.imageLogo);
            assertEquals(cached.getAbsolutePath(), shownFrom(rowLogo));

        } finally {
            server.stop(0);
        }
    }

    @Test
    public void logoSearchHandsBackTheLongPressedImageUrl() {
        Intent start = new Intent(context(), UpdateIconActivity.class).putExtra("site_name_key", "My:Bank");
        UpdateIconActivity icon = Robolectric.buildActivity(UpdateIconActivity.class, start).setup().get();
        String url = "http://127.0.0.1:1/logo.png";
        icon.onSearchIcon(null);
        Intent search = shadowOf(icon).getNextStartedActivityForResult().intent;
        // The query is form-encoded: the colon becomes %3A and the space becomes +, with tbm=isch
        // asking for image results.
        assertEquals("https://www.google.com/search?q=My%3ABank+logo&tbm=isch", search.getStringExtra("key_url"));
        WebViewActivity logos = Robolectric.buildActivity(LogoViewActivity.class, search).setup().get();
        // On an image, an .svg url is refused with a toast, and so is text that is not a url; the
        // screen stays open after both.
        pressAndPick(logos, WebView.HitTestResult.IMAGE_TYPE, "https://img.example/logo.svg", 1);
        assertEquals(logos.getString(R.string.svg_not_supported), ShadowToast.getTextOfLatestToast());
        pressAndPick(logos, WebView.HitTestResult.IMAGE_TYPE, "not a url", 1);
        assertEquals(logos.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        assertFalse(logos.isFinishing());
        // A valid image url is copied to the clipboard and set as new_icon_url_key on the result,
        // and the screen finishes.
        pressAndPick(logos, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, url, 1);
        assertEquals(url, clipboard());
        assertTrue(logos.isFinishing());
        assertEquals(url, shadowOf(logos).getResultIntent().getStringExtra("new_icon_url_key"));

        shadowOf(icon).receiveResult(search, Activity.RESULT_OK, shadowOf(logos).getResultIntent());
        assertEquals(url, ((EditText) icon.findViewById(R.id.editTextURLIcon)).getText().toString());
    }
}
