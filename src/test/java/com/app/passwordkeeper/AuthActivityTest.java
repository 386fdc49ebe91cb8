/*
 * Robolectric tests of the unlock screen. They cover the first password being hashed and saved,
 * refusing a wrong password, a working password replacing an older saved hash, a data file that
 * cannot be decrypted, fingerprint unlock, and the show-password buttons on three screens.
 * AuthActivity, MainActivity and SafeListActivity keep their state in static fields that outlive
 * one test, so setUp resets the Drive and biometry flags before each test. The login helpers type
 * into the password field, press OK and run the main looper, so toasts, dialogs and started
 * activities can be checked straight after.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import co.infinum.goldfinger.Goldfinger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Before
    public void setUp() {
        // Without this reset, a Drive helper or a fingerprint choice left by an earlier test would
        // change how this screen starts and what a login does.
        MainActivity.driveStorage = null;
        AuthActivity.biometryEnabled = false;
    }

    /**
     * Typing alone does nothing; the OK click starts the check, and idle() runs the posted work so
     * the toast or the next screen exists before the caller asserts.
     */
    static void login(AuthActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.editSafePass)).setText(password);
        activity.findViewById(R.id.buttonOK).performClick();
        idle();
    }

    /**
     * Builds a fresh screen through its whole lifecycle before logging in; DriveSyncTest uses this
     * overload for its restore cases.
     */
    static AuthActivity login(String password) {
        AuthActivity activity = Robolectric.setupActivity(AuthActivity.class);
        login(activity, password);
        return activity;
    }

    /**
     * The empty password is refused with a toast first. Then "secret" is stored as
     * AesCipher.hashPassword("secret"), not as plain text, and the positive answer to the dialog
     * that follows switches fingerprint login on before the home screen starts.
     */
    @Test
    public void firstPasswordIsHashedSavedAndOffersBiometry() throws Exception {
        AuthActivity activity = Robolectric.setupActivity(AuthActivity.class);
        login(activity, "");
        assertEquals(activity.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());

        login(activity, "secret");
        assertEquals(AesCipher.hashPassword("secret"), AuthActivity.loadSavedPassword(activity));
        assertEquals(activity.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AuthActivity.biometryEnabled);
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(activity));
    }

    /**
     * The file is written under "secret", so "wrong" gets a toast and starts no screen, while
     * "secret" opens the home screen and leaves the file readable with its single entry "bank".
     */
    @Test
    public void rightPasswordOpensHomeAndWrongOneIsRefused() throws Exception {
        saveEntries("secret", entry("bank", "https://bank.example", 0));
        AuthActivity activity = Robolectric.setupActivity(AuthActivity.class);

        login(activity, "wrong");
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        login(activity, "secret");
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(activity));
        assertEquals("bank", load().get(0).name);
    }

    /**
     * The saved hash is of "older" while the file opens with "secret". Even after the dialog is
     * declined, the stored hash becomes that of "secret", and exactly one screen is started, which
     * the second nextStarted returning null confirms.
     */
    @Test
    public void passwordThatOpensTheFileReplacesAnOlderSavedHash() throws Exception {
        saveEntries("secret", entry("bank", "https://bank.example", 0));
        AuthActivity.savePassword(context(), AesCipher.hashPassword("older"));
        AuthActivity activity = Robolectric.setupActivity(AuthActivity.class);

        login(activity, "secret");
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AesCipher.hashPassword("secret"), AuthActivity.loadSavedPassword(activity));
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(activity));
        assertNull(nextStarted(activity));
        assertEquals("bank", load().get(0).name);
    }

    /**
     * The file holds text that does not decrypt under "secret". Accepting the offered empty list
     * deletes the file and still opens the home screen.
     */
    @Test
    public void unreadableFileOffersAnEmptyList() throws Exception {
        File dataFile = dataFile();
        try (FileWriter writer = new FileWriter(dataFile)) {
            writer.write("00112233445566778899aabbccddeeff");
        }
        AuthActivity activity = Robolectric.setupActivity(AuthActivity.class);
        login(activity, "secret");

        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dataFile.exists());
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(activity));
    }

    /** A fingerprint sensor stand-in that answers every prompt with the given result or error. */
    private static Goldfinger sensor(Goldfinger.Reason reason, Exception error) {
        // The proxy implements the Goldfinger interface: canAuthenticate always answers true,
        // authenticate reads its callback from the second argument and calls onError or onResult
        // at once, and every other method does nothing and returns null.
        return (Goldfinger) Proxy.newProxyInstance(Goldfinger.class.getClassLoader(), new Class<?>[]{Goldfinger.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("canAuthenticate")) return true;
                    if (method.getName().equals("authenticate")) {
                        Goldfinger.Callback callback = (Goldfinger.Callback) args[1];
                        if (error != null) {
                            callback.onError(error);
                        } else {
                            // The Result constructor is fetched by reflection, and setAccessible
                            // lets the test call it even if it is not public.
                            Constructor<Goldfinger.Result> result = Goldfinger.Result.class.getDeclaredConstructor(Goldfinger.Type.class, Goldfinger.Reason.class);
                            result.setAccessible(true);
                            callback.onResult(result.newInstance(Goldfinger.Type.SUCCESS, reason));
                        }
                    }
                    return null;
                });
    }

    /**
     * The sensor is placed between create() and start(), so it replaces whatever the field held
     * after onCreate. Passing null to field.set writes a static field, so the sensor stays in
     * place for any later AuthActivity as well.
     */
    private static AuthActivity startWithSensor(Goldfinger sensor) throws Exception {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).create();
        Field field = AuthActivity.class.getDeclaredField("biometricManager");
        field.setAccessible(true);
        field.set(null, sensor);
        return controller.start().resume().visible().get();
    }

    /**
     * With biometry on, a successful fingerprint opens the home screen without typing and the file
     * still gives "bank". A sensor error instead shows the password field, puts the exception
     * message in a toast and starts nothing.
     */
    @Test
    public void fingerprintUnlocksWithTheSavedKeyAndAnErrorShowsThePasswordField() throws Exception {
        saveEntries("secret", entry("bank", "https://bank.example", 0));
        AuthActivity.biometryEnabled = true;

        AuthActivity activity = startWithSensor(sensor(Goldfinger.Reason.AUTHENTICATION_SUCCESS, null));
        assertEquals(SafeBrowserActivity.class.getName(), nextStarted(activity));
        assertEquals("bank", load().get(0).name);

        activity = startWithSensor(sensor(null, new Exception("sensor error")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editSafePass).getVisibility());
        assertEquals("sensor error", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
    }

    /**
     * Each click on the eye flips the field between HideReturnsTransformationMethod (plain text)
     * and PasswordTransformationMethod (masked). The editor is then opened on entry 0 by setting
     * the same statics a list tap would set, and the change-password screen's button shows both of
     * its fields at once.
     */
    @Test
    public void eyeButtonsTogglePlainText() throws Exception {
        AuthActivity auth = Robolectric.setupActivity(AuthActivity.class);
        EditText field = auth.findViewById(R.id.editSafePass);
        auth.findViewById(R.id.imageSeePwd).performClick();
        assertSame(HideReturnsTransformationMethod.getInstance(), field.getTransformationMethod());
        auth.findViewById(R.id.imageSeePwd).performClick();
        assertSame(PasswordTransformationMethod.getInstance(), field.getTransformationMethod());

        saveEntries("secret", entry("bank", "https://bank.example", 0));
        SafeListActivity.selectedIndex = 0;
        SafeActivity.currentRecord = SafeListActivity.passwords.get(0);
        SafeActivity editor = Robolectric.setupActivity(SafeActivity.class);
        editor.onSeePassword(null);
        assertSame(HideReturnsTransformationMethod.getInstance(), ((EditText) editor.findViewById(R.id.editPassword)).getTransformationMethod());

        UpdatePwdActivity change = Robolectric.setupActivity(UpdatePwdActivity.class);
        change.onViewPasswords(null);
        assertSame(HideReturnsTransformationMethod.getInstance(), ((EditText) change.findViewById(R.id.etOldPassword)).getTransformationMethod());
        assertSame(HideReturnsTransformationMethod.getInstance(), ((EditText) change.findViewById(R.id.etNewPassword)).getTransformationMethod());
    }
}
