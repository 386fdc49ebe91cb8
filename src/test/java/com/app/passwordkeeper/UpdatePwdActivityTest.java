/*
 * Drives the change-password screen through its two fields and its button handler. An empty old
 * password and a wrong one are each turned away with a toast and leave the stored hash unchanged.
 * The right one stores the new hash and re-encrypts the data file, so the file only decrypts under
 * the new password.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatePwdActivityTest {

    private static void change(UpdatePwdActivity screen, String oldPassword, String newPassword) {
        ((EditText) screen.findViewById(R.id.etOldPassword)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(newPassword);
        screen.onUpdPassword(null);
    }

    @Test
    public void rightOldPasswordReencryptsTheFileUnderTheNewOne() throws Exception {
        saveEntries("old", entry("bank", "https://bank.example", 0));
        UpdatePwdActivity screen = Robolectric.setupActivity(UpdatePwdActivity.class);

        change(screen, "", "new");
        assertEquals(screen.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());

        change(screen, "wrong", "new");
        assertEquals(screen.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(AesCipher.hashPassword("old"), AuthActivity.loadSavedPassword(context()));
        // An entry added after the refused attempts must still save and load under the old
        // password, which gives two rows: the saved entry plus "carrot".
        SafeActivity editor = newEntryEditor(Robolectric.setupActivity(SafeList2Activity.class));
        SafeActivityTest.type(editor, R.id.editSite, "carrot");
        editor.onOK(null);
        AuthActivityTest.login("old");
        assertEquals(2, Robolectric.setupActivity(SafeList2Activity.class).listView.getCount());

        change(screen, "old", "new");
        assertEquals(screen.getString(R.string.pwd_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(AesCipher.hashPassword("new"), AuthActivity.loadSavedPassword(context()));
        // Under the old session password the file no longer reads back into a list.
        AuthActivity.setSessionPassword("old");
        assertNull(load());
        AuthActivity.setSessionPassword("new");
        assertEquals("bank", load().get(0).name);
    }
}
