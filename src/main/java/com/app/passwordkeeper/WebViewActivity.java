/*
 * Shows the page whose URL comes in the "key_url" intent extra in a WebView with JavaScript, zoom
 * and cookies enabled, and routes non-web links through ExternalLinkClient. A long press on a page
 * text field opens a context menu. It can put the login or password of SafeActivity.currentRecord,
 * or the hit-test extra, on the clipboard, and can send a paste key to the page. The back key
 * steps back through page history before it leaves the screen.
 */
package com.app.passwordkeeper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

public class WebViewActivity extends BaseActivity {

    protected WebView webView;

    /**
     * Replaces the primary clip with plain text labelled "Saved_URL"; if the service is missing,
     * nothing happens.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Saved_URL",text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // get url parameter from intent
        String urlString = getIntent().getStringExtra("key_url");

        webView = findViewById(R.id.epg_view);
        webView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The anonymous subclass keeps ExternalLinkClient's link routing and adds a cookie flush
        // after each page; onReceivedError only defers to the parent.
        webView.setWebViewClient(new ExternalLinkClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager.getInstance().acceptCookie();
                // flush, available from API 21, writes the current cookies to persistent storage
                // after every finished page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().flush();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Without this registration, a long press would not call onCreateContextMenu for the
        // WebView.
        registerForContextMenu(webView);
        webView.loadUrl(urlString);
        // Third-party cookies can be enabled per WebView only from API 21; older versions just
        // turn on cookies globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        else
            CookieManager.getInstance().setAcceptCookie(true);

        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acts on key release only, so one press moves back one page.
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if(webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                // Returning false with no history left lets the activity handle back and close.
                return false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit-test result is captured now, and the copy item below reads it later when
        // clicked.
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();

        // Only long presses on editable fields add the items; other targets get the default menu.
        if (hitTestResult.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {

            menu.add(Menu.NONE, 1, Menu.NONE,  getString(R.string.paste_login)).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        PasswordEntry passwordEntry = SafeActivity.currentRecord;
                        // Puts the login on the clipboard, then sends a paste key so the focused
                        // page field receives it. A null currentRecord throws, and the exception
                        // is only printed.
                        copyToClipboard(WebViewActivity.this, passwordEntry.login);
                        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE));
                    }catch (Exception e){e.printStackTrace();}
                    // Returning false leaves the click to normal menu handling.
                    return false;
                }
            });

            menu.add(Menu.NONE, 2, Menu.NONE,  getString(R.string.paste_password)).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        PasswordEntry passwordEntry = SafeActivity.currentRecord;
                        // Same clipboard-then-paste sequence as the login item, but with the
                        // stored password.
                        copyToClipboard(WebViewActivity.this, passwordEntry.getPassword());
                        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE));
                    }catch (Exception e){e.printStackTrace();}
                    return false;
                }
            });

            menu.add(Menu.NONE, 3, Menu.NONE,  getString(R.string.copy_clip)).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Copies whatever string the hit test carried; for a text field this may
                        // be null.
                        String url = hitTestResult.getExtra();
                        copyToClipboard(WebViewActivity.this, url);
                    }catch (Exception e){e.printStackTrace();}
                    return false;
                }
            });

            menu.add(Menu.NONE, 4, Menu.NONE,  getString(R.string.paste_clip)).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                // Pastes the current clipboard as it is, without changing it
                                // first.
                                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE));
                            }catch (Exception e){e.printStackTrace();}
                            return false;
                        }
                    });
        }
    }

    // setup the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    // handle the back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cart) {
            hideKeyboard();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
