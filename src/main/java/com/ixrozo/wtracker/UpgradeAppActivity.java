package com.ixrozo.wtracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells the user a new version is out. The "type" extra is "optional" or "must". The result goes
 * back to LandingActivity: UPGRADE_APP_ACTIVITY_CODE opens the store page, 321 closes the app,
 * anything else (also back) continues the normal flow.
 */
public class UpgradeAppActivity extends AppCompatActivity implements View.OnClickListener {
    private boolean must;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_app);
        must = "must".equals(getIntent().getStringExtra("type"));

        ((TextView) findViewById(R.id.upgrade_message)).setText(
                must ? R.string.upgrade_message_must : R.string.upgrade_message_optional);
        Button laterBtn = findViewById(R.id.upgrade_later_btn);
        laterBtn.setText(must ? R.string.upgrade_close : R.string.upgrade_later);
        laterBtn.setOnClickListener(this);
        findViewById(R.id.upgrade_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upgrade_btn) {
            setResult(LandingActivity.UPGRADE_APP_ACTIVITY_CODE);
        } else {
            setResult(must ? 321 : RESULT_CANCELED);
        }
        finish();
    }
}
