package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.impl.WorkManagerImpl;

import com.bratavia.wateratmrechargebluetooth.db.UserData;
import com.bratavia.wateratmrechargebluetooth.helper.SessionManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Runs each test with the stand-in servers up and the app's server setting pointing at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String USER = "9000000002";
    static final String DEALER = "9000000001";
    protected StandInServer server;
    protected WaterAtmApplication app;

    @Before
    public void startStandIns() throws Exception {
        server = new StandInServer();
        app = (WaterAtmApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStandIns() throws Exception {
        server.stop();
        // WorkManager keeps its instance in statics, which outlive this test's application.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Idles the main looper until the condition holds, for 30 seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Lets each AsyncTask queued so far, and the one each of those queues, finish. */
    static void finishAsyncTasks() throws Exception {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Timer timer(Object service) throws Exception {
        Field field = service.getClass().getDeclaredField("timer");
        field.setAccessible(true);
        return (Timer) field.get(service);
    }

    /** Whether the timer takes no more tasks: cancelled, or its thread ended by an exception. */
    static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** The stand-in account of USER, which logs in as dealer1 / secret. */
    void addAccount(String online, double balance) throws Exception {
        server.signIn.addAccount("dealer1", "secret", new JSONObject().put("dealer_contact", DEALER)
                .put("user_contact", USER).put("amount", "0").put("sector", "North")
                .put("setvalidity", "yes").put("key", "K-123").put("validity", "yes")
                .put("online", online).put("balance", balance));
    }

    /** The state login leaves: a logged-in session and the user's UserData. */
    void loggedIn(double amount) {
        SessionManager session = new SessionManager(app);
        session.setLogin(true);
        session.commitAll();
        UserData user = new UserData("", USER, amount, "North", "K-123", true);
        user.setId(1L);
        user.save();
    }

    /** Logs in through LoginActivity's button and returns the activity. */
    static LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.etEMAIL)).setText(username);
        ((EditText) activity.findViewById(R.id.etPASSWD)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /** Answers the activity's pending permission request as the system does. */
    static void answerPermission(Activity activity, int requestCode, String permission, int result) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    static Intent nextStarted(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
