/*
 * Checks that recharges pending on the server are credited to the first UserData row through each
 * polling path: WorkManager after login, RechargeAsyncService, RechargeService and
 * RechargeJobService. Each credited reference is saved as an SMSReference, and a reference already
 * saved is only acknowledged, so its amount is not added again. The job service's Timer must be
 * stopped by onStopJob and must stay alive when no UserData row exists. All four classes'
 * writeFile append to one log.
 */
package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import androidx.work.WorkerParameters;

import com.bratavia.wateratmrechargebluetooth.db.SMSReference;
import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Timer;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RechargePollTest extends AppTestCase {

    private static double balance() {
        // Throws NullPointerException when no UserData row exists, so callers must first set one
        // up with loggedIn or a login.
        return UserData.first(UserData.class).getAmount();
    }

    @Test
    public void workManagerPollAfterLoginCreditsThePendingRecharge() throws Exception {
        server.backEnd.addRecharge(USER, "REF-1", "9111111111", "50");
        addAccount("no", 0);
        nextStarted(login("dealer1", "secret"));

        // Both conditions are awaited together so that the asserts see the credit as well as the
        // acknowledgement.
        waitFor(() -> server.backEnd.pending(USER) == 0 && balance() == 50);
        assertEquals("9111111111", UserData.first(UserData.class).getDealercontact());
        // One credited recharge leaves exactly one saved reference.
        assertEquals(1, SMSReference.count(SMSReference.class));
    }

    @Test
    public void knownReferenceIsOnlyAcknowledgedAndNothingPendingChangesNothing() throws Exception {
        loggedIn(5);
        SMSReference known = new SMSReference();
        known.setReferenceid("REF-9");
        known.save();
        // A first poll with nothing pending must change nothing; finishAsyncTasks lets it end
        // before any recharge is added.
        new RechargeAsyncService(app);
        finishAsyncTasks();
        server.backEnd.addRecharge(USER, "REF-9", "9111111111", "40");
        server.backEnd.addRecharge(USER, "REF-10", "9222222222", "10");

        new RechargeAsyncService(app);
        // After one poll, one of the two entries is still pending; the next poll clears it.
        waitFor(() -> server.backEnd.pending(USER) == 1);
        new RechargeAsyncService(app);
        waitFor(() -> server.backEnd.pending(USER) == 0);
        finishAsyncTasks();
        // 5 + 10 = 15: REF-10 adds its 10, while REF-9's 40 is skipped because its reference is
        // already known.
        assertEquals(15.0, balance(), 0);
        // The dealer contact becomes the sender of the recharge that was credited.
        assertEquals("9222222222", UserData.first(UserData.class).getDealercontact());
    }

    @Test
    public void serviceAndJobServiceCreditAPendingRecharge() throws Exception {
        loggedIn(0);
        server.backEnd.addRecharge(USER, "REF-1", "9111111111", "50");
        ServiceController<RechargeService> service = Robolectric.buildService(RechargeService.class, new Intent()).create();
        service.startCommand(0, 1);
        waitFor(() -> server.backEnd.pending(USER) == 0 && balance() == 50);
        // The service is destroyed before the job service runs, so only the job service can credit
        // the next recharge.
        service.destroy();

        server.backEnd.addRecharge(USER, "REF-2", "9111111111", "25.5");
        RechargeJobService jobService = Robolectric.buildService(RechargeJobService.class).create().get();
        jobService.onStartJob(null);
        // 50 + 25.5 = 75.5.
        waitFor(() -> server.backEnd.pending(USER) == 0 && balance() == 75.5);
        // The Timer is captured before onStopJob so its state can still be checked after the stop.
        Timer running = timer(jobService);
        jobService.onStopJob(null);
        assertTrue("stopping the job left its poll loop running", cancelled(running));

        server.backEnd.addRecharge(USER, "REF-3", "9111111111", "4.5");
        // A start after a stop must poll afresh: 75.5 + 4.5 = 80.
        jobService.onStartJob(null);
        waitFor(() -> server.backEnd.pending(USER) == 0 && balance() == 80);
        jobService.onStopJob(null);
    }

    @Test
    public void jobServiceWithoutAUserRecordKeepsPolling() throws Exception {
        SessionManager session = new SessionManager(app);
        session.setLogin(true);
        session.commitAll();
        RechargeJobService jobService = Robolectric.buildService(RechargeJobService.class).create().get();
        jobService.onStartJob(null);
        // Half a second lets the Timer run its task; cancelled also reports true when an exception
        // in that task ended the Timer's thread.
        Thread.sleep(500);
        assertFalse("the poll loop died", cancelled(timer(jobService)));
        jobService.onStopJob(null);
    }

    @Test
    public void writeFileAppendsToTheLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), ".em_wab/log.txt");
        log.getParentFile().mkdirs();
        // Only writeFile is called, and it works with these mostly null parameters.
        new RechargeWorkService(app, new WorkerParameters(UUID.randomUUID(), null, Collections.<String>emptyList(),
                null, 0, null, null, null, null, null)).writeFile("work;");
        Robolectric.buildService(RechargeService.class).get().writeFile("service;");
        Robolectric.buildService(RechargeJobService.class).get().writeFile("job;");
        new RechargeAsyncService(app).writeFile("async;");
        // Four writes in call order, with no separators added, show that each writeFile appends to
        // the same file rather than replacing it.
        assertEquals("work;service;job;async;", FileUtils.readFileToString(log, StandardCharsets.UTF_8));
    }
}
