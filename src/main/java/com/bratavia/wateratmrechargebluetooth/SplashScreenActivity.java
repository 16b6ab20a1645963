/*
 * Splash screen that first obtains storage permissions, makes sure a hidden directory with a
 * .nomedia marker exists on external storage, then waits five seconds and opens either the login
 * screen or the recharge screen depending on the session's login state. Permission requests chain
 * through onRequestPermissionsResult, which calls checkPermission again, so write is asked before
 * read and the directory work and delayed routing start only once both are granted. When the
 * recharge screen is opened, background upload and recharge work also starts: unique 16-minute
 * periodic WorkManager jobs on API 24 and above, started services below that. A static reference
 * to the current activity is kept up to date through the lifecycle and returned by instance().
 */
package com.bratavia.wateratmrechargebluetooth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bratavia.wateratmrechargebluetooth.db.EmbarkData;
import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.Log;
import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends AppCompatActivity {

    private SessionManager session;
    /**
     * Assigned by checkFile and read by createFile, so checkFile has to run before createFile.
     */
    private File directory, fileNoMediaWithinMyDir, fileWithinMyDir;
    private String serial;
    /**
     * Request codes for the storage permission requests, matched in onRequestPermissionsResult to
     * continue the checkPermission chain.
     */
    private static final int REQUEST_WRITE = 100;
    private static final int REQUEST_READ = 200;
    private WorkManager mWorkManager;
    /**
     * Request codes for the SMS permission requests; their results are logged in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 122;
    private static final int PERMISSION_REQUEST_CODE_RECEIVE = 123;
    private TextView register_status;
    @Override
    public void onStart() {
        super.onStart();
        // Set again in onStart, onResume and onCreate, so instance() returns whichever splash
        // activity was most recently active.
        inst = this;
    }

    /**
     * Cleared in onDestroy only while it still refers to the activity being destroyed.
     */
    private static SplashScreenActivity inst;

    public static final String ACCESS_KEY_SECTOR = "KEY_SECTOR";
    public static final String ACCESS_ACTIVATION_CODE = "ACTIVATION_CODE";
    public static final String ACCESS_KEY_CODE = "KEY_CODE";
    private static final String ACCESS_REG_NAME = "REGISTRATION_STATE";
    private UserData gUserData;

    public static final String RECHARGE_AMOUNT = "RECHARGE_AMOUNT";
    public static final String SUB_MASTER_NUMBER = "SUB_MASTER_NUMBER";
    public static final String SUB_NUMBER = "SUB_NUMBER";
    private EmbarkData embarkatm;


    /**
     * Returns null before any onCreate has run and after the registered activity has been
     * destroyed.
     */
    public static SplashScreenActivity instance() {
        return inst;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inst = this;
    }

    @Override
    protected void onDestroy() {
        // The identity check keeps a newer splash instance registered when an older one is
        // destroyed after it.
        if (inst == this) {
            inst = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first Back press sends the whole task to the background instead of finishing this
        // activity; key repeats and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inst = this;

        setContentView(R.layout.splash_screen);

        // The permission requests are asynchronous, so the view setup below runs straight away
        // whatever the outcome.
        checkPermission();


        register_status = findViewById(R.id.register_status);
        TextView rights = findViewById(R.id.rights);

        String versionName = "";
        try {
            // If the package lookup throws NameNotFoundException, versionName stays empty and the
            // label shows a bare "v".
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        rights.setText("Copyright © NORTHWIND v"+versionName+".\nAll rights reserved\nDeveloped By Example Labs");
    }

    /*
     * Shows the login or the main screen after 5 sec
     */
    private void showLogin() {

        // The five-second wait runs off the UI thread so the splash stays responsive; an interrupt
        // only shortens the wait, and the routing still follows.
        Thread splashThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);//waiting 5 seconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // after 5 seconds finish this activity and show the next screen
                SplashScreenActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without a logged-in session the user goes to LoginActivity; otherwise
                        // the recharge screen opens and background syncing is set up.
                        if (!checkAppStatus()) {

                            Intent activationIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            SplashScreenActivity.this.startActivity(activationIntent);
                            SplashScreenActivity.this.finish();
                        } else {

                                Intent mainIntent = new Intent(SplashScreenActivity.this, RechargeBlueActivity.class);
                                SplashScreenActivity.this.startActivity(mainIntent);
                                SplashScreenActivity.this.finish();

                                // API 24 and above schedule the work through WorkManager; older
                                // devices start UploadService and RechargeService directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                    // A 16-minute period stays above WorkManager's 15-minute
                                    // minimum for periodic work.
                                    PeriodicWorkRequest uploadWorkRequest =
                                            new PeriodicWorkRequest.Builder(UploadWorkService.class, 16,  TimeUnit.MINUTES)
                                                    .build();

                                    mWorkManager = WorkManager.getInstance(getApplicationContext());
                                    // With a unique name and KEEP, a job already enqueued under
                                    // this class name is left unchanged, so repeated splash visits
                                    // do not stack duplicate schedules.
                                    mWorkManager.enqueueUniquePeriodicWork(UploadWorkService.class.getName(), ExistingPeriodicWorkPolicy.KEEP, uploadWorkRequest);

                                    PeriodicWorkRequest rechargeWorkRequest =
                                            new PeriodicWorkRequest.Builder(RechargeWorkService.class, 16, TimeUnit.MINUTES)
                                                    .build();

                                    mWorkManager = WorkManager.getInstance(getApplicationContext());
                                    mWorkManager.enqueueUniquePeriodicWork(RechargeWorkService.class.getName(), ExistingPeriodicWorkPolicy.KEEP, rechargeWorkRequest);

                                } else {
                                    {
                                        // UploadService starts its 30-second timer loop in
                                        // onStartCommand; starting it again replaces that timer
                                        // rather than adding a second one.
                                        Intent i = new Intent(SplashScreenActivity.this, UploadService.class);
                                        startService(i);
                                    }
                                    {
                                        Intent i = new Intent(SplashScreenActivity.this, RechargeService.class);
                                        startService(i);
                                    }
                                }
                        }
                    }
                });
            }
        });
        splashThread.start();
    }

    /**
     * Checks whether the app directory exists
     */

    private boolean checkFile() {
        // Both File fields are rebuilt on every call; the result depends only on whether the
        // dot-prefixed directory exists.
        directory = new File(Environment.getExternalStorageDirectory().getPath() + "/.em_wab/");
        fileNoMediaWithinMyDir = new File(directory, ".nomedia");
        if (!directory.exists()) {
            return false;
        } else {
            return true;

        }
    }

    private void createFile() {
        if (directory != null && !directory.exists()) {
            // The boolean result of mkdirs is not checked; mkdirs also creates any missing parent
            // directories.
            directory.mkdirs();
        }

        // An empty .nomedia file tells the Android media scanner to skip this directory.
        if (!fileNoMediaWithinMyDir.exists()) {
            try {
                fileNoMediaWithinMyDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkPermission() {
        // Each grant comes back through onRequestPermissionsResult and re-enters this method, so
        // the directory check and showLogin run only after both permissions are granted.
        if (ContextCompat.checkSelfPermission(SplashScreenActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreenActivity.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE);
         }else if (ContextCompat.checkSelfPermission(SplashScreenActivity.this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreenActivity.this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ);
        } else {
            // checkFile is called once for the log and again for the branch; both branches end in
            // showLogin, and createFile runs only when the directory is missing.
            Log.v("Check File ", checkFile()+"  --  ");
            if (checkFile()) {

                showLogin();
            } else {
                createFile();
                showLogin();
            }
        }
    }

    /**
     * Asks for READ_SMS before RECEIVE_SMS, one request per call; when both are already granted,
     * nothing happens.
     */
    private void checkPermissions() {
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS);
        int result1 = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS);
        if (result == PackageManager.PERMISSION_DENIED) {
            requestPermissionRead();
        } else if (result1 == PackageManager.PERMISSION_DENIED) {
            requestPermissionReceive();
        }
    }

    private void requestPermissionReceive(){

        // When the system reports that a rationale should be shown, only a toast appears and no
        // request is made, which leaves the user to grant the permission in settings.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECEIVE_SMS)){
            Toast.makeText(SplashScreenActivity.this, "Read SMS permission allows us to read sms. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_CODE_RECEIVE);
        }
    }

    private void requestPermissionRead(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_SMS)){
            Toast.makeText(SplashScreenActivity.this, "Read SMS permission allows us to read sms. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_SMS}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE: {
                // A grant re-runs checkPermission, which moves on to the read check or the
                // directory work. If neither branch applies, checkPermission is not called again
                // and showLogin does not run.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // A denial that the user chose to be final is not asked again
                    checkPermission();
                }
                return;
            }

            case REQUEST_READ: {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // A denial that the user chose to be final is not asked again
                    checkPermission();
                }
                return;
            }
            case PERMISSION_REQUEST_CODE:

                // The outcome is only logged; checkPermission is called either way, which re-runs
                // the storage chain.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("value", "Permission Granted.");
                } else {
                    Log.e("value", "Permission Denied. Application won't work properly");
                }
                checkPermission();
                break;
            case PERMISSION_REQUEST_CODE_RECEIVE:

                // Unlike the READ_SMS case, this result is only logged and does not call
                // checkPermission again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("value", "Permission Granted.");
                } else {
                    Log.e("value", "Permission Denied. Application won't work properly");
                }
                break;
        }
    }


    /**
     * Check For Login
     * */
    public Boolean checkAppStatus() {

        // session manager
        session = new SessionManager(this);
        // A new SessionManager is created and stored in session on every call; the result simply
        // mirrors isLoggedIn.
        if (session.isLoggedIn()) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean checkAppStatuses() {

        // True when at least one UserData row is stored, false for an empty table.
        long mData = UserData.count(UserData.class);
        if (mData > 0) {
            return true;
        } else {
            return false;
        }
    }
}
