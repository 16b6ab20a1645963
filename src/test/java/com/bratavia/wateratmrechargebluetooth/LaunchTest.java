/*
 * Drives SplashScreenActivity down both of its paths. With no session, it asks for storage
 * permission, creates its .em_wab/.nomedia marker once that is granted, and opens LoginActivity.
 * With a committed login it opens RechargeBlueActivity and queues the upload and recharge workers.
 * The second test covers denials: the request is repeated while the system would show a rationale,
 * and is not repeated after a final denial.
 */
package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestCase {

    @Test
    public void launchOpensLoginThenMainScreenWithWorkers() throws Exception {
        SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        // Only the first permission in the request is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Under Robolectric the permission request appears as a started activity, so it is taken
        // off here and nextStarted then sees the next screen.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        // The grant must be in place before the result arrives, or the marker file checked below
        // could not be written.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".em_wab/.nomedia").exists());
        assertTrue(((TextView) activity.findViewById(R.id.rights)).getText().toString()
                .startsWith("Copyright © NORTHWIND v1.0."));
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        SessionManager session = new SessionManager(app);
        session.setLogin(true);
        session.commitAll();
        // Launching twice still leaves one work entry per tag, as asserted below, so a second
        // launch adds no duplicate workers.
        for (int launch = 0; launch < 2; launch++) {
            activity = Robolectric.setupActivity(SplashScreenActivity.class);
            assertEquals(RechargeBlueActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
        WorkManager workManager = WorkManager.getInstance(app);
        // Workers are found by a tag equal to their class name.
        assertEquals(1, workManager.getWorkInfosByTag(UploadWorkService.class.getName()).get().size());
        assertEquals(1, workManager.getWorkInfosByTag(RechargeWorkService.class.getName()).get().size());
    }

    @Test
    public void deniedStoragePermissionIsAskedAgainUntilDeniedForGood() {
        SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        shadowOf(activity).getNextStartedActivity(); // the permission request
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // With a rationale allowed, the denial counts as plain, and a new request shows up as a
        // started activity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        answerPermission(activity, 100, write, PackageManager.PERMISSION_DENIED);
        assertNotNull("a plain denial was not asked again", shadowOf(activity).getNextStartedActivity());

        // Without a rationale the denial is final, and no request follows.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(write, false);
        answerPermission(activity, 100, write, PackageManager.PERMISSION_DENIED);
        assertNull("a final denial was asked again", shadowOf(activity).getNextStartedActivity());
    }
}
