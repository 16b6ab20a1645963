/*
 * Job service that, once started, runs a timer every 30 seconds which checks for EmbarkData rows
 * whose status is "0" or "null". If any exist and no upload is in progress, it posts up to 100 of
 * them from a background thread. Each row becomes a JSON object with added person and location
 * fields from the last matching CardMap entry and the contact of the first UserData row, and the
 * array is sent as a multipart "data" part. Rows whose ids come back in the response's "result"
 * array are set to status 1, so later ticks skip them. The AtomicBoolean guard and the timer
 * replacement in startSync allow only one timer loop and one upload thread per service instance.
 */
package com.bratavia.wateratmrechargebluetooth;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import com.bratavia.wateratmrechargebluetooth.db.CardMap;
import com.bratavia.wateratmrechargebluetooth.db.EmbarkData;
import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.Log;
import com.bratavia.wateratmrechargebluetooth.helper.ServerConnection;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadJobService extends JobService {
    /**
     * Replaced on each startSync and cancelled in onStopJob.
     */
    private Timer timer = new Timer();
    // Set while an upload thread runs, so that a second one does not send the same rows
    private final AtomicBoolean uploading = new AtomicBoolean();
    final Handler handler = new Handler();
    private ArrayList<NameValuePair> postParameters;
    /**
     * 1000 × 30 × 1 = 30,000 ms between timer ticks.
     */
    private final int INTERVAL = 1000 * 30 * 1;//30 seconds
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("Start Job ", "JOB STARTED Oncreate");
        System.out.print("STARTJOB_UPLOAD_START");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v("Start Job ", "JOB STARTED");
        startSync();

        // Returning true keeps the job marked as running after this method returns, while the
        // timer does the work.
        return true;
    }

    protected void onUpload() {
        syncRecords();
    }

    private void syncRecords() {
        List<EmbarkData> records;
        int count;
        Log.i("syncRecords: ", "Sync Records");

                // This query only decides whether an upload starts; the thread queries again with
                // a limit of 100, so 250 pending rows are sent over successive ticks as 100, 100
                // and 50, provided the server confirms each batch.
                records = EmbarkData.find(EmbarkData.class, " ( status = ? or status = ? )", "0", "null");
                count = records.size();
                // compareAndSet sets the flag only when no upload is running; a tick that finds it
                // already set does nothing, and the finally block clears it.
                if (count > 0 && uploading.compareAndSet(false, true)) {

                    new Thread(new Runnable() {
                        public void run() {

                            HttpClient httpclient = new DefaultHttpClient();
                            try {
                                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                                HttpPost httppost =
                                        new HttpPost(ServerConnection.url("http://api.service.example/recharge_service.php"));

                                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                                List<EmbarkData> unsent = EmbarkData.findWithQuery(EmbarkData.class, "Select * from Embark_Data where ( status = ? or status = ? ) Limit 100", "0", "null");
                                JSONArray arr = new JSONArray();
                                // The same master_number, taken from the first UserData row, goes
                                // into every row of the batch.
                                String masterNumber = UserData.first(UserData.class).getUsercontact();

                                for (int i = 0; i < unsent.size(); i++) {
                                    EmbarkData temp = unsent.get(i);
                                    JSONObject row = new JSONObject();

                                    row.put("id", temp.getId());
                                    row.put("uid", temp.getUid());
                                    String name = "";
                                    String number = "";
                                    String country = "";
                                    String district = "";
                                    String state = "";
                                    String village = "";
                                    // When several CardMap rows share the card id, the last one in
                                    // the returned list supplies the name, number and location
                                    // fields; with no match, those fields are sent as empty
                                    // strings.
                                    List<CardMap> tempMap = CardMap.find(CardMap.class, "cardid = ?", temp.getUid());
                                    if (tempMap != null && tempMap .size() > 0) {
                                        name = tempMap.get(tempMap.size() - 1).getName();
                                        number = tempMap.get(tempMap.size() - 1).getNumber();
                                        country = tempMap.get(tempMap.size() - 1).getCountry();
                                        state = tempMap.get(tempMap.size() - 1).getState();
                                        district = tempMap.get(tempMap.size() - 1).getDistrict();
                                        village = tempMap.get(tempMap.size() - 1).getVillage();
                                    }
                                    row.put("name", name);
                                    row.put("rechargeval", temp.getRechargeval());
                                    row.put("balance", temp.getBalance());
                                    row.put("total", temp.getTotal());
                                    row.put("master_number", masterNumber);
                                    row.put("validity", temp.getValidity());
                                    // The date is sent in a 24-hour "yyyy-MM-dd HH:mm:ss" form; a
                                    // new formatter is built for each row.
                                    row.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(temp.getDatetime()));
                                    row.put("time", temp.getTimes());
                                    row.put("number", temp.getNumber());
                                    row.put("usernumber", number);
                                    row.put("country", country);
                                    row.put("state", state);
                                    row.put("district", district);
                                    row.put("village", village);
                                    // The index follows the loop counter, so the array order
                                    // matches the query order.
                                    arr.put(i, row);
                                }

                                StringBody sb = new StringBody(arr.toString(), ContentType.APPLICATION_JSON);

                                builder.addPart("data", sb);

                                httppost.setEntity(builder.build());

                                System.out.println("executing request " + httppost.getRequestLine());
                                HttpResponse response = null;
                                try {
                                    response = httpclient.execute(httppost);
                                } catch (ClientProtocolException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                HttpEntity resEntity = response.getEntity();

                                System.out.println(response.getStatusLine());
                                String data = "";
                                if (resEntity != null) {
                                    data = EntityUtils.toString(resEntity);
                                    JSONObject jsonObject;
                                    JSONArray jsonArray = null;
                                    jsonObject = new JSONObject(data);
                                    // The response must be a JSON object holding a "result" array
                                    // of objects with a string "id"; for example, a result of
                                    // [{"id":"7"}] sets row 7 to status 1. A missing key or a
                                    // non-string id throws into the outer catch, and the remaining
                                    // rows keep their status for a later tick.
                                    jsonArray = jsonObject.getJSONArray("result");
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            EmbarkData uploaded = EmbarkData.findById(EmbarkData.class, Integer.parseInt((String) jsonArray.getJSONObject(i).get("id")));
                                            uploaded.setStatus(1);
                                            uploaded.save();
                                        }
                                    }
                                }
                                if (resEntity != null) {
                                    // consumeContent releases the response stream so the
                                    // connection can be shut down cleanly.
                                    resEntity.consumeContent();
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs whether the post succeeded or threw: it closes the client's
                                // connections and clears the flag so a later tick can start a new
                                // upload.
                                httpclient.getConnectionManager().shutdown();
                                uploading.set(false);
                            }
                        }
                    }).start();
                }
    }

    /**
     * The first tick fires immediately (delay 0) and then every INTERVAL; with fixed-rate
     * scheduling, delayed ticks run in quick succession, but each one returns at once while an
     * upload is in progress.
     */
    public void startSync() {
        //We are calling onUpload() at regular interval, will wait for INTERVAL time before each execution
        // A new start replaces the timer, so only one upload loop runs
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onUpload();
            }
        }, 0, INTERVAL);
    }



    @Override
    public boolean onStopJob(JobParameters params) {
        // Cancelling the timer stops further ticks but not an upload thread that is already
        // running; returning false asks the system not to reschedule this job.
        timer.cancel();
        return false;
    }

}
