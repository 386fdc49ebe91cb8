/*
 * Start screen that shows a banner ad, opens the vault list screens and settings, and keeps the
 * cached sites XML that SafeActivity reads to fill its site spinner. On creation, a missing cache
 * file resets the stored sites version to 0, and any version below 1 starts a background download
 * that overwrites the cache file. The version is stored in the default shared preferences and goes
 * up only after an upgrade download longer than 100 bytes.
 */
package com.app.passwordkeeper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SafeBrowserActivity extends BaseActivity {

    private AdView mAdView;

    /**
     * Streams the URL's body into the cache file in 1024-byte chunks. Errors are printed, not
     * thrown, and the returned file is null if the failure happens before the cache path is
     * obtained.
     */
    private static File downloadSites(final Context context, final String fileUrl, final String fileName, final boolean upgrade) {
        File sitesFile=null;
        try {
            final URL url = new URL(fileUrl);
            final InputStream input = ((HttpURLConnection) url.openConnection()).getInputStream();
            sitesFile = getSitesFile(context);
            // try-with-resources closes both the network stream and the file, even when a read
            // fails.
            try (input; final FileOutputStream output = new FileOutputStream(sitesFile)) {
                final byte[] buf = new byte[1024];
                int n;
                while ((n = input.read(buf)) != -1) {
                    output.write(buf, 0, n);
                }
            }
            // For example, a 5 KB download at version 0 stores version 1, so later launches skip
            // the download; a body of 100 bytes or less leaves the version unchanged, so the next
            // launch tries again.
            if (upgrade && sitesFile.length()>100) setSitesVersion(context,getSitesVersion(context)+1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sitesFile;
    }

    private static void refreshSites(final Context context, final boolean upgrade)
    {
        final String indexFileUrl = "https://downloads.example/passwordkeeper/sites.xml";
        final String indexFileName = "sites.xml";
        // The download runs on its own thread because Android forbids network access on the main
        // thread, so onCreate returns before the file arrives.
        new Thread(new Runnable() {
            public void run() {
                SafeBrowserActivity.downloadSites(context, indexFileUrl, indexFileName, upgrade);
            }
        }).start();
    }

    public static File getSitesFile(Context context) {
        // The file lives in the app cache directory, so the system may remove it; onCreate then
        // detects this and downloads it again.
        final String cacheFileName = context.getCacheDir()+"/"+"sites.xml";
        return new File(cacheFileName);
    }

    public static int getSitesVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_sites_version", 0);
    }

    private void initAds(){
        MobileAds.initialize(this);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public static void setSitesVersion(Context context, final int siteVersion){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("key_sites_version", siteVersion);
        // apply saves the new value in the background without blocking the caller.
        editor.apply();
    }

    public void onBrowser(View view) {
        Intent myIntent = new Intent(SafeBrowserActivity.this, SafeListActivity.class);
        SafeBrowserActivity.this.startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_browser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_name);
        }
        initAds();
        // This reset must come before the version check, so that a deleted cache file always
        // triggers a new download.
        if (!getSitesFile(SafeBrowserActivity.this).exists()) setSitesVersion(SafeBrowserActivity.this, 0);
        if (getSitesVersion(SafeBrowserActivity.this) < 1) refreshSites(SafeBrowserActivity.this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upd_pwd_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_cart: finish(); return true;
            case R.id.action_help: BaseActivity.showHelp(this); return true;
            case R.id.action_parameter:
                startActivity(new Intent(SafeBrowserActivity.this, SafeParameterActivity.class));
                return true;
            case R.id.action_upd_pwd:
                startActivity(new Intent(SafeBrowserActivity.this, UpdatePwdActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSafe(View view) {
        startActivity(new Intent(SafeBrowserActivity.this, SafeList2Activity.class));
    }

}
