package com.ixderia.secureemail.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

public class TipsActivity extends BaseActivity {

  public static void show(BaseActivity from) {
    Intent i = new Intent(from, TipsActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    from.startActivity(i);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.se_activity_tips);

    findViewById(R.id.skip).setOnClickListener(v -> finish());
    // The result is set up front, so leaving by skip or by back both report RESULT_OK. The
    // launched flag is recorded on every creation.
    setResult(RESULT_OK);
    Preferences.getPreferences(this).setLaunched();
  }

  @Override
  public boolean hasActionBar() {
    return false;
  }
}
