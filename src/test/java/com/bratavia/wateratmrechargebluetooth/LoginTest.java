/*
 * Runs LoginActivity against the server held by AppTestCase. A good login stores the account as
 * UserData id 1, commits the session, writes a database backup to external storage, queues both
 * workers and opens RechargeBlueActivity. When an earlier install left a backup named after the
 * user contact, login restores it, with or without a -wal file beside it. Rejected logins cover an
 * empty field, wrong credentials, an unreachable server and no network, and each one leaves the
 * session logged out.
 */
package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import androidx.work.WorkManager;

import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.ServerConnection;
import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;
import com.orm.SugarContext;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {
    /**
     * The backup is the user contact behind a dot, inside the hidden .em_wab folder.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), ".em_wab/." + USER);

    @Test
    public void loginStoresAccountBacksUpAndOpensMainScreen() throws Exception {
        addAccount("yes", 150.5);
        LoginActivity activity = login("dealer1", "secret");

        assertEquals(RechargeBlueActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(new SessionManager(app).isLoggedIn());
        UserData user = UserData.findById(UserData.class, 1L);
        assertEquals(USER, user.getUsercontact());
        assertEquals(DEALER, user.getDealercontact());
        assertEquals("North", user.getSector());
        assertEquals("K-123", user.getKey());
        assertTrue(user.isVaiditySelectable());
        assertEquals("yes", user.getOnline());
        // 150.5 comes from the account's balance, since this install had no earlier backup.
        assertEquals(150.5, user.getAmount(), 0);
        // Only checks that a non-empty backup was written, not what it contains.
        assertTrue(backup.length() > 0);
        WorkManager workManager = WorkManager.getInstance(app);
        assertFalse(workManager.getWorkInfosByTag(UploadWorkService.class.getName()).get().isEmpty());
        assertFalse(workManager.getWorkInfosByTag(RechargeWorkService.class.getName()).get().isEmpty());
    }

    /** Leaves the backup of an earlier install on the card, holding 77.0, and no database. */
    private void backupOnCard(boolean withWal) throws Exception {
        UserData earlier = new UserData(DEALER, USER, 77.0, "North", "K-123", true);
        earlier.setId(1L);
        earlier.save();
        // terminate closes Sugar's database so the file can be copied and then deleted. init then
        // reopens an empty database, which is what a fresh install has.
        SugarContext.terminate();
        FileUtils.copyFile(app.getDatabasePath("embark_wateratm.db"), backup);
        if (withWal) {
            // An empty -wal file beside the backup checks that restoring copes with a write-ahead
            // log file next to it.
            FileUtils.touch(new File(backup.getPath() + "-wal"));
        }
        // Removing the database after the copy leaves the backup on external storage as the only
        // copy of the 77.0 record.
        app.deleteDatabase("embark_wateratm.db");
        SugarContext.init(app);
    }

    @Test
    public void loginOnFreshInstallRestoresTheBackupOnTheCard() throws Exception {
        backupOnCard(true);
        addAccount("no", 150.5);
        // Waiting for the next screen ensures that login, and the restore with it, has finished
        // before UserData is read.
        nextStarted(login("dealer1", "secret"));
        UserData user = UserData.findById(UserData.class, 1L);
        // The restored 77.0 wins over the server's 150.5, while online reads the server's "no".
        assertEquals(77.0, user.getAmount(), 0);
        assertEquals("no", user.getOnline());
    }

    @Test
    public void loginRestoresABackupThatHasNoWalFile() throws Exception {
        backupOnCard(false);
        addAccount("no", 150.5);
        nextStarted(login("dealer1", "secret"));
        assertEquals(77.0, UserData.findById(UserData.class, 1L).getAmount(), 0);
    }

    @Test
    public void rejectedLoginsShowWhyAndStayLoggedOut() throws Exception {
        addAccount("yes", 150.5);
        LoginActivity activity = login("", "secret");
        // An empty username is stopped on the field before any request, so no progress dialog is
        // shown.
        assertEquals("Fill the Field...", ((EditText) activity.findViewById(R.id.etEMAIL)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        login("dealer1", "wrong");
        // The toast comes only after the server replies, so it is polled for.
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(app).isLoggedIn());

        // Port 1 on the loopback address refuses the connection, so ServerConnection.execute
        // returns "" and the progress dialog closes without a login.
        System.setProperty(ServerConnection.SERVER_PROPERTY, "http://127.0.0.1:1");
        login("dealer1", "secret");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(new SessionManager(app).isLoggedIn());

        // With no active network, login stops at the connectivity check with a toast and sends no
        // request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("dealer1", "secret");
        assertEquals("Network connection Not available!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionManager(app).isLoggedIn());
    }
}
