/*
 * Signs the user in against a remote login endpoint, then prepares local database state and
 * background sync before opening the recharge screen. The login button passes the field text to
 * onLogin, which checks connectivity and empty fields, shows a progress dialog and starts
 * LoginTask with the username, password and the device's secure ANDROID_ID. LoginTask's result
 * handler parses the JSON reply and passes its "activation" field through Comparator.decompare.
 * For an "activation" context it either restores the user's database from a hidden folder on
 * external storage or creates a fresh UserData record and copies it out. checkFile must run before
 * backupFileToApp, createFile or backupFileAppToCard, because it sets the File fields they read.
 */
package com.bratavia.wateratmrechargebluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bratavia.comparator.Comparator;
import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.Log;
import com.bratavia.wateratmrechargebluetooth.helper.ServerConnection;
import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;
import com.bratavia.wateratmrechargebluetooth.helper.SmsBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Endpoint that LoginTask posts the login parameters to.
     */
    private static final String LOGIN_URL = "https://atm.service-host.example/android/login.php";
    /**
     * Preference file and key names written by storeUserPassword and read back by getPrefUSERNAME
     * and getPrefPASSWORD.
     */
    public static final String ACCOUNT_PREFS_NAME = "prefs";
    public static final String ACCESS_USERNAME = "ACCESS_USERNAME";
    public static final String ACCESS_PASSWORD = "ACCESS_PASSWORD";
    /**
     * Assigned only when periodic work is scheduled after a successful activation.
     */
    private WorkManager mWorkManager;
    String result = "";
    InputStream isr = null;
    Button login;
    EditText emailLogin, passwordLogin;
    ProgressDialog progressDialog;
    /**
     * Rebuilt on every onLogin call, so a retry never carries pairs from an earlier attempt.
     */
    public ArrayList<NameValuePair> postParameters;
    String con_url = "";
    String email = "";
    String password = "";
    /**
     * Set by checkFile for the current user contact: the backup file is "." plus the contact, with
     * a "-wal" sibling and a ".nomedia" marker, all under "/.em_wab/" on external storage.
     */
    private File fileNoMediaWithinMyDir;
    private File fileWithinMyDir;
    private File fileWithinMyDirWal;
    private File directory;
    private SessionManager session;
    /**
     * Shared by both login fields and by the new-credentials dialog.
     */
    private InputFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new SessionManager(LoginActivity.this);

        // Rejects any inserted chunk that holds whitespace: returning "" drops the whole
        // insertion, while null keeps the source as typed. For example, pasting "ab c" inserts
        // nothing, but typing "abc" is kept.
        filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        emailLogin = findViewById(R.id.etEMAIL);
        emailLogin.setFilters(new InputFilter[]{filter});

        passwordLogin = findViewById(R.id.etPASSWD);
        passwordLogin.setFilters(new InputFilter[]{filter});
        login = findViewById(R.id.btnLogin);


        // Reads the current field text on each click, so the values sent are those shown at the
        // moment of the press.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailLogin.getText().toString();
                String password = passwordLogin.getText().toString();

                onLogin(email, password);
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected());
    }


    /**
     * Checks run in a fixed order: no network shows a toast and returns before any field is
     * checked, and an empty email is flagged before the password, so only one field error shows at
     * a time.
     */
    public void onLogin(String email, String password) {
        if (!isNetworkConnected()) {
            Toast.makeText(LoginActivity.this, "Network connection Not available!!!", Toast.LENGTH_LONG).show();
            return;
        }

        if (email.isEmpty()) {
            emailLogin.requestFocus();
            emailLogin.setError("Fill the Field...");
        } else if (password.isEmpty()) {
            passwordLogin.requestFocus();
            passwordLogin.setError("Fill the Field...");
        } else {
            // Non-cancelable, so the user cannot dismiss it while the request runs; LoginTask's
            // result handler is what closes it.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle("Login");
            progressDialog.setMessage("Log in Please Wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

            postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("username", email));
            postParameters.add(new BasicNameValuePair("password", password));

            // If the ANDROID_ID lookup throws, the request is still sent, just without the
            // android_id pair.
            try {
                String android_id = android.provider.Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                postParameters.add(new BasicNameValuePair("android_id", android_id));
            }catch(Exception e){
                e.printStackTrace();
            }

            // LoginTask uses the list passed to its constructor; execute is called with no
            // arguments.
            new LoginTask(postParameters, progressDialog, LOGIN_URL, LoginActivity.this).execute();
        }
    }

    /**
     * Copies the user's backup from external storage over the app's main database file and, when a
     * WAL backup exists, over the WAL file as well. The database folder is found as the parent of
     * getDatabasePath("a"); that name serves only to locate the folder. An IOException is printed
     * and not rethrown, so login carries on with whatever database is present.
     */
    private void backupFileToApp() {
        String fileSystemPath = getDatabasePath("a").getParentFile().getPath();

        File WalFileSystem = new File(fileSystemPath, "embark_wateratm.db-wal");
        File ShmFileSystem = new File(fileSystemPath, "embark_wateratm.db-shm");
        File fileSystem = new File(fileSystemPath, "embark_wateratm.db");

        Log.v("File SYS", fileSystem.getAbsolutePath() + "  ==  ");
        try {
            FileUtils.copyFile(fileWithinMyDir, fileSystem);
            if (fileWithinMyDirWal != null && fileWithinMyDirWal.exists()) {
                FileUtils.copyFile(fileWithinMyDirWal, WalFileSystem);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void listFilesForFolder(final File folder) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                System.out.println(fileEntry.getName());
            }
        }
    }

    /**
     * Reverse of backupFileToApp: copies the database and its WAL file out to the external backup.
     * Both copies share one try, so if the main copy fails the WAL copy is skipped.
     */
    private void backupFileAppToCard() {

        String fileSystemPath = getDatabasePath("a").getParentFile().getPath();

        File fileSystem = new File(fileSystemPath, "embark_wateratm.db");
        File WalFileSystem = new File(fileSystemPath, "embark_wateratm.db-wal");

        try {
            FileUtils.copyFile(fileSystem, fileWithinMyDir);
            FileUtils.copyFile(WalFileSystem, fileWithinMyDirWal);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the backup paths for user_contact and reports whether the main backup exists; the WAL
     * file is not checked. For user_contact "12345" the files are ".12345" and ".12345-wal". The
     * fields are set whatever the result.
     */
    private boolean checkFile(String user_contact) {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        String dirPath = externalStorageDir.getPath() + "/.em_wab/";

        directory = new File(dirPath);
        fileNoMediaWithinMyDir = new File(directory, ".nomedia");
        fileWithinMyDir = new File(directory, "." + user_contact);
        fileWithinMyDirWal = new File(directory, "." + user_contact + "-wal");

        if (!fileWithinMyDir.exists()) {
            return false;
        }

        Log.v("FileExists", fileWithinMyDir.exists() + " -- ");

        return true;

    }

    /**
     * Creates each of the three backup files only if it is missing. The "/.em_wab/" folder must
     * already exist: createNewFile does not create parent folders, and its IOException is only
     * printed.
     */
    private void createFile() {

        if (!fileWithinMyDir.exists()) {
            try {
                fileWithinMyDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileWithinMyDirWal.exists()) {
            try {
                fileWithinMyDirWal.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileNoMediaWithinMyDir.exists()) {
            try {
                fileNoMediaWithinMyDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-cancelable dialog that only the buttons close. Only an exact match with
     * SmsBroadcastReceiver.MASTER_NUMBER opens setUsernamePassword; empty input is refused by the
     * length check.
     */
    public void setForgotPassWord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Password");

// Set up the input
        LinearLayout layout = new LinearLayout(this);
        final EditText inputPassword = new EditText(this);
// The master password is numeric
        inputPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputPassword.setHint("Enter Password!");

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(inputPassword);

        builder.setView(layout);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String string = inputPassword.getText().toString();
                String masterNumber = SmsBroadcastReceiver.MASTER_NUMBER;

                if (string.length() > 0 && string.equals(masterNumber)) {
                    setUsernamePassword();
                } else {
                    Toast.makeText(getApplicationContext(), "Wrong Password!!!.", Toast.LENGTH_LONG).show();
                }
            }
        });


        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    /**
     * Both the new username and the new password must be non-empty, and the shared filter keeps
     * whitespace out of them. Only then are they stored; otherwise a toast reports the error.
     */
    public void setUsernamePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Login Info");

// Set up the input
        LinearLayout layout = new LinearLayout(this);
        final EditText inputUname = new EditText(this);
        inputUname.setHint("Enter New Username!");
        inputUname.setFilters(new InputFilter[]{filter});

        final EditText inputPassword = new EditText(this);
        inputPassword.setHint("Enter New Password!");
        inputPassword.setFilters(new InputFilter[]{filter});


        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(inputUname);
        layout.addView(inputPassword);

        builder.setView(layout);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String uname = inputUname.getText().toString();
                String passwd = inputPassword.getText().toString();

                if ((uname.length() > 0 && !uname.equals("")) && (passwd.length() > 0 && !passwd.equals(""))) {
                    storeUserPassword(uname, passwd);
                    Toast.makeText(getApplicationContext(), "Username Password change Successfully!!!.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Wrong Password!!!.", Toast.LENGTH_LONG).show();
                }
            }
        });


        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    /**
     * Both keys go into one edit, and commit writes them synchronously before returning.
     */
    public void storeUserPassword(String UN, String UP) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences(ACCOUNT_PREFS_NAME,
                Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putString(ACCESS_USERNAME, UN);
        editor.putString(ACCESS_PASSWORD, UP);
        editor.commit();
    }

    /**
     * Returns the stored username, or "WATERATM" when none has been stored; the empty initial
     * value is returned only if getSharedPreferences yields null.
     */
    public String getPrefUSERNAME() {
        String ret = "";
        // Get from the SharedPreferences
        SharedPreferences settings = getSharedPreferences(ACCOUNT_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            ret = settings.getString(ACCESS_USERNAME, "WATERATM");
        }
        return ret;
    }

    /**
     * Same lookup as getPrefUSERNAME, with "PASSWORD" as the default when nothing is stored.
     */
    public String getPrefPASSWORD() {
        String ret = "";
        SharedPreferences settings = getSharedPreferences(ACCOUNT_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            ret = settings.getString(ACCESS_PASSWORD, "PASSWORD");
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class, so its result handler can call the activity's file helpers, start activities
     * and finish the login screen.
     */
    class LoginTask extends AsyncTask<ArrayList<NameValuePair>, ProgressDialog, String> {
        ProgressDialog pb = null;
        private ArrayList<NameValuePair> postParameters;
        String url = "";
        Context context;

        public LoginTask(ArrayList<NameValuePair> postData, ProgressDialog pb, String url, Context context) {
            this.pb = pb;
            this.url = url;
            this.postParameters = postData;
            this.context = context;
        }

        @Override
        protected String doInBackground(ArrayList<NameValuePair>... params) {
            ServerConnection serverConnection = new ServerConnection(postParameters, url);
            return serverConnection.execute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null or empty reply only closes the dialog: no toast, no navigation.
            if (result == null || result.equals("")) {
                pb.dismiss();
                return;
            }

            session = new SessionManager(getApplicationContext());
            String msg = null;
            JSONObject jObject = null;

            // A missing key or a reply that is not JSON throws JSONException. It is caught below,
            // so the toast still shows with whatever msg held at that point, possibly null.
            try {
                jObject = new JSONObject(result);
                String res = jObject.getString("result");

                // On "error" the server's msg is only shown in the toast after the try.
                if (res.equals("error")) {
                    msg = jObject.getString("msg");
                } else if (res.equals("success")) {
                    msg = jObject.getString("msg");
                    String activation = jObject.getString("activation");
                    String vselect = jObject.getString("validity");
                    String online = jObject.getString("online");
                    Double balance = jObject.getDouble("balance");
                    // Validity is selectable only for the exact value "yes".
                    boolean vSelectable = vselect.equals("yes");

                    Comparator serv = new Comparator();
                    String decomp = "";
                    // If decompare throws, decomp stays empty, so the next JSONObject constructor
                    // throws and the activation steps are skipped.
                    try {
                        decomp = new String(serv.decompare(activation));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject jResponse = new JSONObject(decomp);
                    String context = jResponse.getString("context").trim();

                    // Any other context only shows the message; no data is set up and no screen
                    // change happens.
                    if (context.equals("activation")) {
                        String dealer_contact = jResponse.getString("dealer_contact");
                        String user_contact = jResponse.getString("user_contact");
                        String amount = jResponse.getString("amount");
                        String sector = jResponse.getString("sector");
                        String validity = jResponse.getString("setvalidity");
                        String key = jResponse.getString("key");

                        // An existing backup for this contact is restored into the app database.
                        // Otherwise empty backup files are created, a new UserData is saved with
                        // amount 0.0 and id 1, and the database is copied out to the backup.
                        if (checkFile(user_contact)) {
                            backupFileToApp();
                        } else {

                            createFile();

                            UserData userData = new UserData();

                            userData.setKey(key);
                            userData.setAmount(0.0);
                            userData.setSector(sector);
                            userData.setVaiditySelectable(vSelectable);
                            userData.setDealercontact(dealer_contact);
                            userData.setUsercontact(user_contact);
                            userData.setId(1L);

                            userData.save();
                            backupFileAppToCard();
                        }
                        // Reads the first UserData row, whether it was restored or just created.
                        // If none exists, the session is not marked logged in and no screen change
                        // happens, though the background work below is still started.
                        UserData jUserData = UserData.first(UserData.class);

                        if (jUserData != null) {
                            jUserData.setVaiditySelectable(vSelectable);
                            jUserData.setOnline(online);

                            // When online is "yes" the server balance replaces the local amount;
                            // otherwise the stored amount is kept.
                            if (online.equals("yes")) {
                                jUserData.setAmount(balance);
                            }

                            jUserData.setId(1L);
                            jUserData.save();

                            // Marks the session logged in; RechargeAsyncService checks isLoggedIn
                            // before it syncs.
                            session.setLogin(true);
                            session.commitAll();

                            Intent intent = new Intent(LoginActivity.this, RechargeBlueActivity.class);
                            intent.putExtra("isloggedin", true);
                            // Clearing the task means Back from the recharge screen does not
                            // return to login.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                        // On API 24 and above, upload and recharge run as unique periodic work
                        // every 16 minutes, just above WorkManager's 15-minute minimum. They are
                        // keyed by class name with KEEP, so a repeat login leaves an existing
                        // schedule alone. Older versions start the two plain services instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            PeriodicWorkRequest uploadWorkRequest = new PeriodicWorkRequest.Builder(UploadWorkService.class, 16, TimeUnit.MINUTES).build();
                            mWorkManager = WorkManager.getInstance(getApplicationContext());
                            mWorkManager.enqueueUniquePeriodicWork(UploadWorkService.class.getName(), ExistingPeriodicWorkPolicy.KEEP, uploadWorkRequest);

                            uploadWorkRequest = new PeriodicWorkRequest.Builder(RechargeWorkService.class, 16, TimeUnit.MINUTES).build();
                            mWorkManager = WorkManager.getInstance(getApplicationContext());
                            mWorkManager.enqueueUniquePeriodicWork(RechargeWorkService.class.getName(), ExistingPeriodicWorkPolicy.KEEP, uploadWorkRequest);
                        } else {
                            Intent serviceIntent = new Intent(LoginActivity.this, UploadService.class);
                            startService(serviceIntent);

                            serviceIntent = new Intent(LoginActivity.this, RechargeService.class);
                            startService(serviceIntent);
                        }
                    }

                }

                Log.v("VALUES", res + "--" + result);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Shown on every path that reaches here, including success, after which the activity
            // is already finishing.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            pb.dismiss();

            if (pb.isShowing()) {
                pb.dismiss();
            }
        }
    }
}
