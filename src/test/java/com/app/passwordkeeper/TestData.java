package com.app.passwordkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test data made through the app's own code, and the steps that the tests share. */
class TestData {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static PasswordEntry entry(String name, String url, int useCount) {
        PasswordEntry entry = new PasswordEntry();
        entry.name = name;
        entry.url = url;
        entry.login = name + "-login";
        entry.setPassword(name + "-password");
        entry.useCount = useCount;
        return entry;
    }

    /** Saves the master password's hash and writes the entries encrypted under it. */
    static void saveEntries(String password, PasswordEntry... entries) throws Exception {
        MainActivity.driveStorage = null;
        AuthActivity.biometryEnabled = false;
        AuthActivity.savePassword(context(), AesCipher.hashPassword(password));
        SafeListActivity.passwords = new ArrayList<>(Arrays.asList(entries));
        SafeActivity.saveData(context(), true);
    }

    static File dataFile() {
        return SafeListActivity.getDataFile(context().getString(R.string.filename), context());
    }

    /** Reads the data file back under the session password, leaving the app's list alone. */
    static List<PasswordEntry> load() throws Exception {
        String content = new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8);
        return new Gson().fromJson(AuthActivity.decrypt(context(), content), new TypeToken<List<PasswordEntry>>() {}.getType());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background threads to hand their result to the main looper. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Builds the screen that the activity opened, from the intent that it sent. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = nextScreen(from);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The entry editor that the list's New button opened. */
    static SafeActivity newEntryEditor(SafeListActivity list) {
        list.onNewPassword(null);
        return open(list, SafeActivity.class);
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The intent of the next screen that the activity opened, passing over the permission requests. */
    static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static String nextStarted(Activity activity) {
        Intent intent = nextScreen(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
