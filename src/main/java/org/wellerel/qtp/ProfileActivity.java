/*
 * Displays the name, email and phone saved in the "account" preferences, each empty when absent.
 * The sign-out button clears that file, opens the start screen with logged set to false and closes
 * this one.
 */
package org.wellerel.qtp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the signed-in account; signing out clears "account" and turns the More tab back.
 */
public class ProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        SharedPreferences account = getSharedPreferences("account", MODE_PRIVATE);
        ((TextView) findViewById(R.id.name)).setText(account.getString("name", ""));
        ((TextView) findViewById(R.id.email)).setText(account.getString("email", ""));
        ((TextView) findViewById(R.id.phone)).setText(account.getString("phone", ""));
        findViewById(R.id.sign_out).setOnClickListener(v -> {
            // clear removes every account key, session and stored password included, and commit
            // finishes writing before the start screen opens.
            account.edit().clear().commit();
            startActivity(new Intent(this, StartActivity.class).putExtra("logged", false));
            finish();
        });
    }
}
