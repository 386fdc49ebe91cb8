/*
 * Checks behaviour that several screens share. The help menu item starts WebViewActivity with a
 * URL picked by the default locale, and a screen finishes itself after five minutes without a
 * touch.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Selects the help item, takes the next started intent, checks that it targets WebViewActivity
     * and returns its "key_url" extra.
     */
    private static String helpUrl(Activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent intent = nextScreen(activity);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("key_url");
    }

    @Test
    public void helpOpensTheUrlOfTheDeviceLanguage() {
        // The default locale is global to the JVM, so the finally block restores it and later
        // tests keep their own language.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            String english = context().getString(R.string.help_url_en);
            assertEquals(english, helpUrl(Robolectric.setupActivity(MainActivity.class)));
            assertEquals(english, helpUrl(Robolectric.setupActivity(SafeBrowserActivity.class)));
            // English expects help_url_en; France, a non-English locale, expects the general
            // help_url.
            Locale.setDefault(Locale.FRANCE);
            assertEquals(context().getString(R.string.help_url), helpUrl(Robolectric.setupActivity(AuthActivity.class)));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void screenClosesAfterFiveMinutesWithoutATouch() {
        UpdatePwdActivity screen = Robolectric.setupActivity(UpdatePwdActivity.class);
        // Worked timeline: 4 minutes idle, then a touch restarts the countdown. After 4 more
        // minutes (8 in all, but 4 since the touch) the screen is still open. One more minute
        // reaches 5 since the touch, and it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(screen.isFinishing());
    }
}
