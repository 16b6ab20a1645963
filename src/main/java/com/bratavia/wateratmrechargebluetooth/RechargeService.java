/*
 * Runs as a started background service that polls the recharge server every 20 seconds and credits
 * pending recharges to the stored user balance. onStartCommand starts a Timer whose task reloads
 * the first UserData row and sends a recharge request through RechargeTask, with no login-session
 * check. A success reply is decoded and checked against stored SMSReference rows so one reference
 * is credited once. The amount is then added to the balance, and an acknowledge request carrying
 * the recid follows. recid and gUserData are fields shared by the timer thread and the task
 * callback, and onDestroy stops the timer.
 */
package com.bratavia.wateratmrechargebluetooth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.bratavia.comparator.Comparator;
import com.bratavia.wateratmrechargebluetooth.db.SMSReference;
import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.Log;
import com.bratavia.wateratmrechargebluetooth.helper.ServerConnection;
import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeService extends Service {
    private SessionManager session;
    /**
     * Record id from the last success reply; syncAcknowledge sends it as the recid parameter.
     */
    private Long recid;
    private static final String RECHARGE_URL = "https://atm.rechargehost.example/android/recharge.php";
    private ArrayList<NameValuePair> postParameters;
    private Timer timer = new Timer();
    private File directory;
    private File fileWithinMyDir;
    private UserData gUserData;
    /**
     * Polling period in milliseconds, so 20000 gives three polls a minute.
     */
    private final int INTERVAL = 20000; // 20sec


    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With a null intent no timer is started and the superclass result is returned.
        if (intent != null) {
            startSync(intent);
            gUserData = UserData.first(UserData.class);
            // START_STICKY asks the system to recreate the service if its process is killed.
            return START_STICKY;
        }
        else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    protected void onSync() {
        // The user row is reloaded each tick, and with no login check polling sends a request
        // whenever a row exists.
        gUserData = UserData.first(UserData.class);

        syncRecords();
    }


    private void syncRecords() {
        if(gUserData!=null) {
            postParameters = new ArrayList<NameValuePair>();

            postParameters.add(new BasicNameValuePair("sms_number", gUserData.getUsercontact()));
            postParameters.add(new BasicNameValuePair("context", "recharge"));


            new RechargeTask(postParameters, RECHARGE_URL, this, "recharge").execute();
        }
    }
    /**
     * Called only from onPostExecute after a success reply, and it reads the gUserData and recid
     * set earlier in that tick and callback.
     */
    private void syncAcknowledge() {
        postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair("sms_number", gUserData.getUsercontact()));
        postParameters.add(new BasicNameValuePair("context", "acknowledge"));
        // A recid of 42 is sent as the text "42".
        postParameters.add(new BasicNameValuePair("recid", recid + ""));


        new RechargeTask(postParameters, RECHARGE_URL, this, "acknowledge").execute();
    }

    /**
     * Appends data to log.txt under the .em_wab folder of external storage, creating the file
     * first if it is absent; IO failures are printed and swallowed.
     */
    public void writeFile(String data){
        // Log directory on external storage
        directory = new File (Environment.getExternalStorageDirectory().getPath() + "/.em_wab/");

        // Get the text file
        fileWithinMyDir = new File(directory, "log.txt");

        // If file does not exists, then create it
        if (!fileWithinMyDir.exists()) {
            try {
                fileWithinMyDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {

            // Append mode keeps the earlier log lines.
            FileUtils.writeStringToFile(fileWithinMyDir, data, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void startSync(final Intent intent) {
        // A new start replaces the timer, so only one poll loop runs
        timer.cancel();
        timer = new Timer();
        // A delay of 0 runs the first poll at once, then every 20 s on the Timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                onSync();
            }

        }, 0, INTERVAL);
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps ticks from firing after the service is destroyed.
        if(timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Sends one POST through ServerConnection off the main thread, then handles a recharge reply
     * in onPostExecute.
     */
    class RechargeTask extends AsyncTask<ArrayList<NameValuePair>, String, String> {
        String url = "";
        String task = "";
        private ArrayList<NameValuePair> postParameters;
        Context context;


        public RechargeTask(ArrayList<NameValuePair> postParameters, String url, Context context, String task) {
            this.url = url;
            this.postParameters = postParameters;
            this.context = context;
            this.task = task;

        }


      

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(ArrayList<NameValuePair>... nameValuePairs) {
            // The constructor's list is used because execute receives no arguments.
            ServerConnection serverConnection = new ServerConnection(postParameters, url);
            return serverConnection.execute();
        }
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Replies to acknowledge requests are not parsed.
            if(task=="recharge") {
                if (response != null && !response.equals("")) {
                    Log.v("Reponse Recharge ", response);
                    JSONObject jsonObjResult = null;
                    try {
                        jsonObjResult = new JSONObject(response);
                        String result = jsonObjResult.getString("result");
                        // An error reply only reads msg; nothing is credited and the next tick
                        // tries again.
                        if (result.equals("error")) {
                            String msg = jsonObjResult.getString("msg");

                        } else if (result.equals("success")) {
                            String msg = jsonObjResult.getString("msg");
                            String recharge = jsonObjResult.getString("recharge");
                            // recid is saved before decoding so the acknowledge in this call
                            // refers to this record.
                            recid = Long.parseLong(jsonObjResult.getString("recid"));
                            Comparator comparator = new Comparator();
                            String decompressed = "";

                            try {
                                // If decoding fails, decompressed stays empty, the next JSONObject
                                // constructor throws JSONException, and the final catch ends the
                                // call with no credit or acknowledge.
                                decompressed = new String(comparator.decompare(recharge));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            JSONObject jsonobjrecharge = new JSONObject(decompressed);
                            String context = jsonobjrecharge.getString("context").trim();
                            if (context.equals("recharge")) {
                                String reference = "";

                                try {
                                    reference = jsonobjrecharge.getString("reference");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A reference already in SMSReference is acknowledged without
                                // crediting again, so a repeated reply cannot add the same amount
                                // twice.
                                if (reference!="") {
                                    long check = SMSReference.count(SMSReference.class, " referenceid = ? ", new String[]{reference});
                                    if (check > 0) {
                                        syncAcknowledge();
                                        return;
                                    }
                                    SMSReference SMSRefDB = new SMSReference();
                                    SMSRefDB.setReferenceid(reference);
                                    SMSRefDB.save();
                                }

                                String dealercontact = jsonobjrecharge.getString("dealer_contact");
                                // The amount arrives as a string; "50" credits 50.0, and a
                                // non-numeric value throws into the final catch.
                                double amount = Double.parseDouble(jsonobjrecharge.getString("amount"));

                                UserData userData = UserData.first(UserData.class);
                                // A balance of 120 plus an amount of 50 is saved as 170.
                                userData.setAmount(userData.getAmount() + amount);
                                userData.setDealercontact(dealercontact);
                                // Id 1 makes save write to row 1.
                                userData.setId(1L);
                                userData.save();

                                // The acknowledge follows the saved balance, never precedes it.
                                syncAcknowledge();

                            }
                        }
                        Log.v("VALUES", result + "--" + response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
