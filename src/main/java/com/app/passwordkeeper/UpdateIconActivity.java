/*
 * Lets the user view and change the icon for one site. The caller passes a site name and an icon
 * url. The icon is cached in the app cache directory, in a file named after the site name with
 * file-name characters removed. loadIcon shows the cached copy or starts an IconDownloadTask to
 * fetch it. The user can edit the url and refresh, or open an image search whose chosen url comes
 * back through iconPicker. onOK hands the current url back to the caller as the result.
 */
package com.app.passwordkeeper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tasks.BackgroundTask;

@SuppressWarnings("ALL")
public class UpdateIconActivity extends BaseActivity {
    /**
     * Static. It is set from the launching intent in onCreate and read by the search and refresh
     * handlers and by the picker callback.
     */
    private static String siteName;
    private ImageView iconView;
    private EditText urlField;

    // Launch new activity (webview) for user URL input
    ActivityResultLauncher<Intent> iconPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Only RESULT_OK with data is used. The returned url replaces the
                            // field text and is downloaded with forceReload, which replaces any
                            // cached icon for this site.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent intent = result.getData();
                                if (intent != null) {
                                    String url = intent.getStringExtra("new_icon_url_key");
                                    urlField.setText(url);
                                    loadIcon(UpdateIconActivity.this, iconView, urlField.getText().toString(), siteName, true);
                                }
                            }
                        }
                    });

    /**
     * Falls back to the bundled safe-box image when the file is null or missing, which covers a
     * failed download, and also when decoding throws.
     */
    public static void showIcon(File file, ImageView iconView)
    {
        try {
            if (file != null && file.exists()) {
                iconView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                iconView.setImageResource(R.drawable.ic_bank_safe_box_);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_bank_safe_box_);
            }
        }
    }

    private void hideKeyboard()
    {
        // On force la fermeture du clavier
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Applies the same character removal as loadIcon without touching the cache. Example: a/b:c
     * becomes abc and is valid, while a name made only of such characters becomes empty and is
     * not.
     */
    public static boolean isValidSiteName(String siteName)
    {
        if (siteName == null || siteName.isEmpty())
            return false;
        // Strip characters not allowed in file names
        String regex = "[\\\\/:*?\"<>|]+";
        siteName = siteName.replaceAll(regex, "");
        return !siteName.isEmpty();
    }

    /**
     * A null or empty url or name shows the default image. Otherwise the cleaned name picks the
     * cache file. With forceReload false, an existing file is shown without any download;
     * otherwise a download starts and its result is shown when it finishes. A name that cleans
     * down to nothing only shows a toast and leaves the view as it was.
     */
    public static void loadIcon(Activity activity, ImageView iconView, String iconURL, String siteName, boolean forceReload)
    {
        if (iconURL == null || siteName == null || iconURL.isEmpty() || siteName.isEmpty()) {
            iconView.setImageResource(R.drawable.ic_bank_safe_box_);
            iconView.invalidate();
            return;
        }
        String regex = "[\\\\/:*?\"<>|]+";
        siteName = siteName.replaceAll(regex, "");
        if (siteName.isEmpty())
            Toast.makeText(activity, activity.getString(R.string.site_invalid_char), Toast.LENGTH_LONG).show();
        else {
            // Example: the site name my:bank is cached as mybank, so names that differ only in
            // removed characters share one file.
            String fileName = activity.getCacheDir() + "/" + siteName;
            File file = new File(fileName);
            if (file.exists() && !forceReload)
                showIcon(file, iconView);
            else {
                IconDownloadTask downloadTask = new IconDownloadTask(activity, iconView);
                downloadTask.execute(iconURL, siteName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upd_icon);

        // Bind the widget
        urlField = findViewById(R.id.editTextURLIcon);
        iconView = findViewById(R.id.imageViewIcon);

        // Load previous icon
        Intent intent = getIntent();
        siteName = intent.getStringExtra("site_name_key");
        String iconURL = intent.getStringExtra("icon_url_key");
        // Fill text edit
        urlField.setText(iconURL);
        loadIcon(this, iconView, iconURL, siteName, false);
    }

    /**
     * @param menu
     * @return action map
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    /**
     * Download icon task
     */
    static class IconDownloadTask extends BackgroundTask {
        /**
         * Weak references keep a running download from holding on to a closed screen.
         * onPostExecute gets the view back from viewRef.
         */
        private WeakReference<Activity> activityRef;
        private WeakReference<ImageView> viewRef;
        private File downloadedFile;

        IconDownloadTask(Activity activity, ImageView iconView) {
            super(activity);
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(iconView);
        }

        /**
         * Streams the response body into the cache file in 1024-byte chunks. It returns null on a
         * malformed url. After an I/O failure the partial file is deleted but still returned, so
         * showIcon finds it missing and shows the default image.
         */
        private File downloadIcon(String url, String siteName)
        {
            File file = null;
            try {
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                InputStream inputStream = conn.getInputStream();
                String fileName = activityRef.get().getCacheDir() + "/" + siteName;
                file = new File(fileName);
                // Both the response stream and the file stream are closed on leaving this block,
                // whether it succeeds or fails.
                try (inputStream; FileOutputStream fout = new FileOutputStream(file)) {
                    final int BUFFER_SIZE = 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fout.write(buffer, 0, bufferLength);
                    }
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
                // a partly written icon is not kept in the cache
                if (file != null) file.delete();
            }
            return file;
        }

        @Override
        protected String doInBackground(String... params) {
            // params are the url and then the site name, in the order loadIcon passes them to
            // execute.
            downloadedFile = downloadIcon(params[0], params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showIcon(downloadedFile, viewRef.get());
        }
    }

    /**
     * Return new URL
     * @param view
     */
    public void onOK(View view)
    {
        // Reuses the launching intent, so the caller gets back its own extras with icon_url_key
        // overwritten by the field text.
        Intent intent = getIntent();
        intent.putExtra("icon_url_key", urlField.getText().toString());
        // Specify response ok (Activity.RESULT_OK if the activity was created by startActivityForResult(Intent).)
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reload the icon from the entered URL
     * @param view
     */
    public void onRefreshIcon(View view)
    {
        // forceReload bypasses the cached file, so an edited url is fetched again.
        loadIcon(this, iconView, urlField.getText().toString(), siteName, true);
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
            case R.id.action_cart:
                // Closes the soft keyboard the url field may have opened before the screen
                // finishes.
                hideKeyboard();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Launch search
     * @param view
     */
    public void onSearchIcon(View view)
    {
        Intent intent = new Intent(this, LogoViewActivity.class);
        // The site name is url-encoded and followed by +logo as the search query. The url chosen
        // on that page comes back through the iconPicker callback.
        intent.putExtra("key_url", "https://www.google.com/search?q=" + Uri.encode(siteName) + "+logo&tbm=isch");
        iconPicker.launch(intent);
    }
}
