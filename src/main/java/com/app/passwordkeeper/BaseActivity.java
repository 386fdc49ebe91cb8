/*
 * Base for activities that close themselves after five minutes without user interaction, plus a
 * static helper that opens the help page. onCreate posts a finish task on the main looper, each
 * interaction cancels and reposts it, and onDestroy removes it.
 */
package com.app.passwordkeeper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    Handler timeoutHandler;
    Runnable timeoutTask;

    /**
     * French locales (ISO 639-2 code fra) get help_url and all others get help_url_en; the URL is
     * passed to WebViewActivity under key_url.
     */
    public static void showHelp(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        String lang = Locale.getDefault().getISO3Language();
        if (lang.equals("fra")) {
            intent.putExtra("key_url", context.getString(R.string.help_url));
        } else {
            intent.putExtra("key_url", context.getString(R.string.help_url_en));
        }
        context.startActivity(intent);
    }

    /**
     * timeout applied when user is inactive
     */
    private void startTimeout() {
        // 5*60*1000 ms = 300000 ms, five minutes.
        timeoutHandler.postDelayed(timeoutTask, 5*60*1000);
    }

    private void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // close activity
                finish();
            }
        };

        startTimeout();
    }

    @Override
    protected void onDestroy() {
        // Removing the task keeps finish from running on a destroyed activity.
        cancelTimeout();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // Cancelling before reposting keeps at most one pending task, so the countdown restarts
        // from five minutes on every touch or key.
        super.onUserInteraction();
        // user interaction --> reset timer
        cancelTimeout();
        startTimeout();
    }
}
