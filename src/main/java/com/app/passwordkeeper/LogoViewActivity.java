/*
 * Web view screen for picking a logo: long-pressing an image adds a menu item that copies the
 * image URL to the clipboard and returns it to the calling activity. It relies on the webView
 * field and the copyToClipboard method inherited from WebViewActivity.
 */
package com.app.passwordkeeper;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

public class LogoViewActivity extends WebViewActivity {

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // add copy item when an image is pressed
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        // Only plain images and images inside links get the item. hitTestResult is captured now
        // and read when the item is clicked.
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            MenuItem copyItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.copy_logo_url));
            copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        String imageUrl = hitTestResult.getExtra();
                        // SVG URLs are refused. A null URL passes this test but fails isValidUrl,
                        // which returns false for null, and gets the invalid_url message.
                        if ((imageUrl == null) || (!imageUrl.endsWith(".svg"))) {
                            if (URLUtil.isValidUrl(imageUrl)) {
                                copyToClipboard(LogoViewActivity.this, imageUrl);
                                Toast.makeText(LogoViewActivity.this, getString(R.string.logo_copied_in_clipboard), Toast.LENGTH_LONG).show();

                                // send new icon url to caller activity
                                Intent result = getIntent();
                                result.putExtra("new_icon_url_key", imageUrl);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                            else  {
                                Toast.makeText(LogoViewActivity.this, getString(R.string.invalid_url), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(LogoViewActivity.this, getString(R.string.svg_not_supported), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false leaves the click unconsumed, so default menu handling still
                    // runs.
                    return false;
                }
            });
        }
    }
}
