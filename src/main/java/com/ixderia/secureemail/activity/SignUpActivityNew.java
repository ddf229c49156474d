package com.ixderia.secureemail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.SignupPreferences;
import com.ixderia.secureemail.fragment.signup.ProcessingFragment;
import com.ixderia.secureemail.fragment.signup.SignupFragment;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.StringUtils;

public class SignUpActivityNew extends BaseActivity {

  private View mAppBar;

  public static void signup(Fragment fragment, int requestCode) {
    Intent intent = new Intent(fragment.getContext(), SignUpActivityNew.class);
    fragment.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.clean_frame_toolbar);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    mAppBar = findViewById(R.id.appBar);

    setHomeButtonEnabled(true);

    handleState();
  }

  @Override
  public boolean hasActionBar() {
    return false;
  }

  /**
   * Chooses the fragment from the stored sign-up state.
   */
  public void handleState() {
    Fragment newFragment = null;

    switch (SignupPreferences.getInstance().getSignupState()) {
      case SIGNUP: {
        newFragment = new SignupFragment();
      }
      break;
      case PROCESSING:
        newFragment = new ProcessingFragment();
        break;
      case FINISH:
        // FINISH with an email completes sign-up. Without one, the state is reset and evaluated
        // again.
        if (!StringUtils.isNullOrEmpty(SignupPreferences.getInstance().getEmail())) {
          setResult(RESULT_OK);
          finish();
        } else {
          SignupPreferences.getInstance().reset();
          handleState();
          return;
        }
        break;
      case ERROR:
        newFragment = new SignupFragment();
        showToast(getString(R.string.sign_up_error_create_mail));
        break;
    }

    if (newFragment != null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.frame, newFragment)
          .commit();
    }

    // The app bar stays hidden while the state is PROCESSING.
    updateActionBar(SignupPreferences.getInstance().getSignupState() != SignupPreferences.SignupState.PROCESSING);
  }

  private void updateActionBar(boolean visibility) {
    if (mAppBar != null) {
      if (visibility) {
        mAppBar.setVisibility(View.VISIBLE);
      } else {
        mAppBar.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void showSnackBar(String message) {
    getSnackBar(findViewById(R.id.frame)).setText(message).show();
  }

  @Override
  public void onBackPressed() {
    // Back is ignored during PROCESSING. In any other state, the stored sign-up progress is reset
    // before leaving.
    if (SignupPreferences.getInstance().getSignupState() != SignupPreferences.SignupState.PROCESSING) {
      SignupPreferences.getInstance().reset();
      super.onBackPressed();
    }
  }
}
