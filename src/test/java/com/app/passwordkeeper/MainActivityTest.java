package com.app.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenContinuesToAuthWithoutDrive() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull((SignInButton) activity.findViewById(R.id.sign_in_button));

        activity.onContinue(null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, MainActivity.driveStorage);
    }
}
