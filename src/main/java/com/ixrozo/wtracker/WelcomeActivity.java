package com.ixrozo.wtracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * First screen for a signed-out user: sign in, or read about other customers.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcome_login_btn).setOnClickListener(this);
        findViewById(R.id.welcome_other_customer).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.welcome_login_btn) {
            startActivity(new Intent(this, LoginActivity.class));
            // Back from the login form comes here again through LoginActivity.onBackPressed.
            finish();
        } else {
            startActivity(new Intent(this, OtherCustomerActivity.class));
        }
    }
}
