/*
 * Displays the balance from the first UserData row and starts Reports from a button. onCreate
 * binds the views once, while onResume reads the database again, so a balance changed elsewhere
 * shows whenever the screen returns to the front.
 */
package com.bratavia.wateratmrechargebluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratavia.wateratmrechargebluetooth.db.UserData;

/**
 * Main screen: shows the balance held in UserData and opens Reports.
 */
public class RechargeBlueActivity extends AppCompatActivity {
    /**
     * Bound in onCreate, which Android always calls before onResume reads it.
     */
    private TextView balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_blue);

        balance = findViewById(R.id.balance);
        findViewById(R.id.btnReports).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RechargeBlueActivity.this, Reports.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // first returns null when no UserData row exists, as before any login.
        UserData userData = UserData.first(UserData.class);
        // With no row the label reads just "Balance: "; ReportsTest expects a stored 12.345 to
        // show as 12.35.
        balance.setText("Balance: " + (userData == null ? "" : userData.getAmount()));
    }
}
