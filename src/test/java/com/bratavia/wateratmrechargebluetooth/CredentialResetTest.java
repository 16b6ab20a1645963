/*
 * Drives the two local credential paths. In LoginActivity's reset dialogs, only
 * SmsBroadcastReceiver.MASTER_NUMBER leads on to the dialog for a new username and password. In
 * SessionManager, setters only stage values until commitAll, and setAllEmpty puts them back to
 * defaults. answer fills whichever AlertDialog is latest by child index, so its values must follow
 * the order of the dialog's EditTexts.
 */
package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;
import com.bratavia.wateratmrechargebluetooth.helper.SmsBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CredentialResetTest extends AppTestCase {

    /** Fills the fields of the latest dialog and presses Ok; returns the dialog. */
    private static AlertDialog answer(String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        // Fills only the first values.length children; further fields keep their text, and a child
        // that is not an EditText throws ClassCastException.
        for (int i = 0; i < values.length; i++) {
            ((EditText) layout.getChildAt(i)).setText(values[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, such as a toast or the next dialog, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void masterNumberUnlocksANewUsernameAndPassword() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // These are the values before any reset.
        assertEquals("WATERATM", activity.getPrefUSERNAME());
        assertEquals("PASSWORD", activity.getPrefPASSWORD());

        activity.setForgotPassWord();
        // A wrong number only shows a toast and opens no new dialog, so the latest dialog is still
        // the one just answered.
        AlertDialog wrong = answer("12345");
        assertEquals("Wrong Password!!!.", ShadowToast.getTextOfLatestToast());
        assertSame(wrong, ShadowAlertDialog.getLatestAlertDialog());

        activity.setForgotPassWord();
        answer(SmsBroadcastReceiver.MASTER_NUMBER);
        // With the password left empty, the stored username stays as it was.
        answer("newuser", "");
        assertEquals("WATERATM", activity.getPrefUSERNAME());

        // setUsernamePassword opens the entry dialog directly, and with both fields filled the
        // pair is stored.
        activity.setUsernamePassword();
        answer("newuser", "newpass");
        assertEquals("newuser", activity.getPrefUSERNAME());
        assertEquals("newpass", activity.getPrefPASSWORD());
    }

    @Test
    public void sessionValuesShowOnlyAfterCommitAndClearTogether() {
        SessionManager session = new SessionManager(app);
        session.setLogin(true);
        session.saveUserName("dealer1");
        session.saveUserDOBMonth("7");
        session.saveUserDOBDate("15");
        // Nothing is visible yet, because the values are only staged until commitAll.
        assertFalse(session.isLoggedIn());
        session.commitAll();
        assertTrue(session.isLoggedIn());
        // A new SessionManager reads the committed name, so commitAll persists it beyond this
        // instance.
        assertEquals("dealer1", new SessionManager(app).getUserName());
        // Month and date are saved as strings but read back as ints.
        assertEquals(7, session.getUserDOBMonth());
        assertEquals(15, session.getUserDOBDate());

        session.setAllEmpty();
        assertFalse(session.isLoggedIn());
        assertNull(session.getUserName());
        // After setAllEmpty, country reads "1" and the month reads 0, not null.
        assertEquals("1", session.getUserCountry());
        assertEquals(0, session.getUserDOBMonth());
    }
}
