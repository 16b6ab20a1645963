package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bratavia.wateratmrechargebluetooth.db.CardMap;
import com.bratavia.wateratmrechargebluetooth.db.EmbarkData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class UploadTest extends AppTestCase {

    /**
     * Balance is fixed at 20 and total is derived as 20 + rechargeval, so C1 with 10 gives 20 and
     * 30, the values the first test expects.
     */
    private static EmbarkData record(String uid, double rechargeval, int status) {
        EmbarkData record = new EmbarkData();
        record.uid = uid;
        record.number = "N-" + uid;
        record.times = "10:15";
        record.validity = "30";
        record.balance = 20;
        record.rechargeval = rechargeval;
        record.total = 20 + rechargeval;
        record.datetime = new Date(1700000000000L);
        record.status = status;
        record.save();
        return record;
    }

    private static int status(EmbarkData record) {
        // Reads the row back from the database, because the upload code changes status there and
        // the test's in-memory object is not updated.
        return EmbarkData.findById(EmbarkData.class, record.getId()).status;
    }

    private Map<String, JSONObject> uploadedByUid() {
        Map<String, JSONObject> rows = new HashMap<>();
        for (JSONObject row : server.backEnd.uploads()) {
            // Keys the rows by uid, so a later row with the same uid would replace an earlier one.
            // Each test uses distinct uids.
            rows.put(row.optString("uid"), row);
        }
        return rows;
    }

    @Test
    public void workManagerUploadSendsUnsentRecordsAndMarksThemSent() throws Exception {
        CardMap card = new CardMap();
        card.cardid = "C1";
        card.name = "Asha";
        card.number = "9333333333";
        card.country = "India";
        card.state = "Bihar";
        card.district = "Patna";
        card.village = "Danapur";
        card.save();
        EmbarkData mapped = record("C1", 10, 0);
        EmbarkData second = record("C2", 15, 0);
        EmbarkData third = record("C3", 5, 0);
        // C4 is already marked sent (status 1), so it must be skipped; the count check below
        // relies on this.
        EmbarkData sent = record("C4", 8, 1);
        addAccount("no", 0);
        nextStarted(login("dealer1", "secret"));

        // The upload runs asynchronously after sign-in, so the test polls until all three unsent
        // records flip to 1.
        waitFor(() -> status(mapped) == 1 && status(second) == 1 && status(third) == 1);
        Map<String, JSONObject> rows = uploadedByUid();
        // Three rows, not four, shows that the record already at status 1 was not uploaded.
        assertEquals(3, server.backEnd.uploads().size());
        JSONObject row = rows.get("C1");
        assertEquals(mapped.getId().longValue(), row.getLong("id"));
        assertEquals("Asha", row.getString("name"));
        assertEquals("9333333333", row.getString("usernumber"));
        assertEquals("India", row.getString("country"));
        assertEquals("Bihar", row.getString("state"));
        assertEquals("Patna", row.getString("district"));
        assertEquals("Danapur", row.getString("village"));
        assertEquals(USER, row.getString("master_number"));
        assertEquals("N-C1", row.getString("number"));
        assertEquals(10, row.getDouble("rechargeval"), 0);
        assertEquals(20, row.getDouble("balance"), 0);
        assertEquals(30, row.getDouble("total"), 0);
        assertEquals("30", row.getString("validity"));
        assertEquals("10:15", row.getString("time"));
        // C2 has no matching CardMap, so its uploaded name is empty rather than missing.
        assertEquals("", rows.get("C2").getString("name"));
        assertEquals(1, status(sent));
    }

    @Test
    public void serviceAndJobServiceUploadUnsentRecords() throws Exception {
        loggedIn(0);
        EmbarkData first = record("C1", 10, 0);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, new Intent()).create();
        service.startCommand(0, 1);
        // Keeps the timer of the first start so it can be checked after the second start.
        Timer firstStart = timer(service.get());
        service.startCommand(0, 2);
        // A repeated startCommand must cancel the earlier timer rather than run two upload loops
        // side by side.
        assertTrue("a second start left the first upload loop running", cancelled(firstStart));
        // A tick that comes while an upload runs
        service.get().onUpload();
        waitFor(() -> status(first) == 1);
        service.destroy();

        EmbarkData second = record("C2", 15, 0);
        UploadJobService jobService = Robolectric.buildService(UploadJobService.class).create().get();
        jobService.onStartJob(null);
        // The job service uploads the second record through the same path as the service.
        waitFor(() -> status(second) == 1);
        Timer running = timer(jobService);
        jobService.onStopJob(null);
        // onStopJob has to cancel the timer that onStartJob started.
        assertTrue("stopping the job left its upload loop running", cancelled(running));
        // Two rows in total shows that the first record, already marked sent by the service, was
        // not uploaded again by the job.
        assertEquals(2, server.backEnd.uploads().size());
    }
}
