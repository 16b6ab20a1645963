/*
 * Polls a remote recharge endpoint for a pending top-up for the user's contact number and adds it
 * to the local UserData balance. Construction loads the first UserData row and runs one sync at
 * once; startSync reloads that row and syncs again. A sync posts the contact, the "recharge"
 * context and the app version through RechargeTask. The handler decompares a success reply's
 * "recharge" field. When the reply carries a reference, it records that reference in SMSReference
 * so a repeat is only acknowledged, not credited again. It then adds the amount to the stored
 * balance and posts an "acknowledge" with the returned recid. Nothing is sent when the session is
 * not logged in or no UserData row exists.
 */
package com.bratavia.wateratmrechargebluetooth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;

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

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeAsyncService
{

    private ArrayList<NameValuePair> postParameters;
    private final int INTERVAL = 10000;
    private Timer timer = new Timer();
    /**
     * True from the start of a recharge request until its result handler clears it; callers poll
     * it through getIsReading.
     */
    private boolean isReading = false;
    private SessionManager session;
    /**
     * A snapshot of the first UserData row, refreshed only by startSync.
     */
    private UserData gUserData;
    private File fileWithinMyDir;
    private File directory;
    private static final String RECHARGE_URL = "https://atm.service-host.example/android/recharge.php";
    private Context context = null;
    /**
     * Taken from the latest successful recharge reply and sent back in the acknowledge post.
     */
    private Long recid;

    /**
     * Starts a request from inside the constructor, so AsyncTask's rule of calling execute on the
     * main thread applies to construction.
     */
    public RechargeAsyncService(Context context) {
        session = new SessionManager(context);
        gUserData = UserData.first(UserData.class);
        this.context = context;
        onSync();
        Log.v("Start Job Rec", "JOB STARTED Oncreate");
    }

    public boolean startJob() {
        startSync();
        return true;
    }

    protected void onSync() {
        if (session.isLoggedIn()) {
            syncRecords();
        }
    }

    public boolean getIsReading() {
        return isReading;
    }


    /**
     * With no UserData row nothing is sent and isReading keeps its previous value. If the package
     * lookup fails, version is sent as an empty string.
     */
    private void syncRecords() {
        postParameters = new ArrayList<>();

        if (gUserData != null) {
            postParameters.add(new BasicNameValuePair("sms_number", gUserData.getUsercontact()));
            postParameters.add(new BasicNameValuePair("context", "recharge"));

            String version = "";
            try {
                version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            postParameters.add(new BasicNameValuePair("version",version));
            // Set only when a task runs, as that task's result clears it
            isReading = true;
            new RechargeTask(postParameters, RECHARGE_URL, context, "recharge").execute();
        }
    }

    /**
     * Does not touch isReading, which is still set from the recharge request that led here.
     */
    private void syncAcknowledge() {
        if (gUserData != null) {
            postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("sms_number", gUserData.getUsercontact()));
            postParameters.add(new BasicNameValuePair("context", "acknowledge"));
            postParameters.add(new BasicNameValuePair("recid", "" + recid));

            new RechargeTask(postParameters, RECHARGE_URL, context, "acknowledge").execute();
        }
    }

    /**
     * Appends data to log.txt in the external "/.em_wab/" folder, creating the file first if
     * missing; the folder itself is not created.
     */
    public void writeFile(String data) {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        String dirPath = externalStorageDir.getPath() + "/.em_wab/";

        directory = new File(dirPath);
        fileWithinMyDir = new File(directory, "log.txt");

        if (!fileWithinMyDir.exists()) {
            try {
                fileWithinMyDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileUtils.writeStringToFile(fileWithinMyDir, data, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startSync() {
        gUserData = UserData.first(UserData.class);
        onSync();
    }

    /**
     * Returning false means the job is not asked to be rescheduled.
     */
    public boolean onStopJob() {
        return false;
    }

    /**
     * The task string picks which reply handling runs, so one class serves both the recharge and
     * acknowledge posts.
     */
    class RechargeTask extends AsyncTask<ArrayList<NameValuePair>, String, String> {
        private ArrayList<NameValuePair> postParameters;
        String url = "";
        String task = "";
        Context context;

        public RechargeTask(ArrayList<NameValuePair> postData, String url, Context context, String task) {
            this.url = url;
            this.postParameters = postData;
            this.context = context;
            this.task = task;
        }

        @Override
        protected String doInBackground(ArrayList<NameValuePair>... params) {
            ServerConnection serverConnection = new ServerConnection(postParameters, url);
            return serverConnection.execute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (task == "recharge") {
                // An empty reply ends the read without touching any data.
                if (result == null || result.equals("")) {
                    isReading = false;
                    return;
                }

                Log.v("Reponse Recharge ", result);
                JSONObject jObject = null;

                try {
                    jObject = new JSONObject(result);
                    String res = jObject.getString("result");

                    if (res.equals("error")) {
                        jObject.getString("msg");
                    } else if (res.equals("success")) {
                        jObject.getString("msg");
                        String recharge = jObject.getString("recharge");
                        // A non-numeric recid throws NumberFormatException, caught by the general
                        // handler below, so nothing is credited.
                        recid = Long.parseLong(jObject.getString("recid"));

                        Comparator serv = new Comparator();
                        String decomp = "";
                        try {
                            // If decompare throws, decomp stays empty and the next JSONObject
                            // constructor throws, so the reply is dropped.
                            decomp = new String(serv.decompare(recharge));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        JSONObject jResponse = new JSONObject(decomp);
                        String context = jResponse.getString("context").trim();

                        if (context.equals("recharge")) {
                            String reference = "";
                            try {
                                reference = jResponse.getString("reference");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If the reference lookup threw, reference keeps its initial value and
                            // both the duplicate check and the record are skipped.
                            if (reference != "") {
                                long ret = SMSReference.count(SMSReference.class, " referenceid = ? ", new String[]{reference});
                                // Already processed: only acknowledge, the acknowledge task clears isReading
                                if (ret > 0) {
                                    syncAcknowledge();
                                    return;
                                }

                                // The reference is saved before the balance changes, so if the
                                // update below throws, a later reply with the same reference is
                                // only acknowledged.
                                SMSReference smsRecharge = new SMSReference();
                                smsRecharge.setReferenceid(reference);
                                smsRecharge.save();
                            }

                            String dealer_contact = jResponse.getString("dealer_contact");
                            String sbamount = jResponse.getString("amount");
                            Double amount = Double.parseDouble(sbamount);

                            // Adds the received amount to the stored one: a stored 50.0 and an
                            // amount of "20" give 70.0. A missing row throws here and is caught
                            // below, so no acknowledgement is sent.
                            UserData userData = UserData.first(UserData.class);

                            userData.setId(1L);
                            amount = userData.getAmount() + amount;
                            userData.setAmount(amount);
                            userData.setDealercontact(dealer_contact);
                            userData.save();

                            syncAcknowledge();
                        }
                    }

                    Log.v("VALUES", res + "--" + result);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Also reached after a credit, so isReading is cleared before the acknowledge
                // reply arrives; only the duplicate-reference return leaves it set.
                isReading = false;
            } else if (task == "acknowledge") {
                // The acknowledge reply's content is not read; it only ends the read.
                isReading = false;
            }
        }
    }
}
