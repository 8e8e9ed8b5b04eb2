/*
 * Drives the Google+ sign-up as a chain of child screens, each started with its own request code.
 * onActivityResult picks the next screen from that code and the result. The normal path is plus
 * check, query, name, FAQ, optional Picasa info, terms, then the profile task, whose OK ends the
 * whole flow with OK. Cancelling a later step reopens an earlier screen. The choice stored in the
 * session by the query screen decides whether the name screen and the screens after it are shown.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gsf.loginservice.GLSUser;

public class PlusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Runs only on a fresh start, so recreating the activity does not start the check a second
        // time.
        if (icicle == null) {
            startSessionActivityForResult(new Intent(this,
                    PlusCheckTask.class), 900);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel reopens an earlier screen: the plus check or name screen go back to the query,
        // the terms screen or profile task go back to the FAQ, and the FAQ or Picasa info go back
        // to the name screen.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 900:
                    startSessionActivityForResult(new Intent(this,
                            PlusQueryActivity.class), 1022);
                    break;
                case 1010:
                    startSessionActivityForResult(new Intent(this, PlusFaqActivity.class),
                            1023);
                    break;
                case 1018:
                    startSessionActivityForResult(new Intent(this,
                            PlusQueryActivity.class), 1022);
                    break;
                case 1025:
                    startSessionActivityForResult(new Intent(this, PlusFaqActivity.class),
                            1023);
                    break;
                case 1023:
                    startSessionActivityForResult(new Intent(this,
                            NameActivity.class), 1018);
                    break;
                case 1029:
                    startSessionActivityForResult(new Intent(this,
                            NameActivity.class), 1018);
                    break;
                // A cancelled error screen (901, 1034) ends the flow as well.
                case 1022:
                default:
                    setResult(RESULT_CANCELED);
                    finish();
            }
        } else {
            switch (requestCode) {
                case 900:
                    // On result 4, the returned intent itself is started under 901. An OK from it
                    // reruns the check under 900; any other result ends this activity without
                    // setting a result here.
                    if (resultCode == 4) {
                        startSessionActivityForResult(data,
                                901);
                    } else if (!mSession.mAllowGooglePlus) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        startSessionActivityForResult(new Intent(this,
                                PlusQueryActivity.class), 1022);
                    }
                    break;
                case 901:
                    if (resultCode == RESULT_OK) {
                        startSessionActivityForResult(new Intent(this,
                                PlusCheckTask.class), 900);
                    } else {
                        finish();
                    }
                    break;
                case 1010:
                    startSessionActivityForResult(new Intent(this,
                            ProfileTask.class), 1025);
                    break;
                case 1018:
                    // Set for any non-cancel result from NameActivity, including Skip
                    // (2).
                    mSession.mNameActivityCompleted = true;

                    // Without Google+ chosen, the flow ends here and reports cancel, after the
                    // name flag above is set.
                    if (mSession.mUserSelectedGooglePlus) {
                        startSessionActivityForResult(new Intent(this, PlusFaqActivity.class),
                                1023);
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    break;
                case 1022:
                    // A query answered with Google+ continues to the name screen; otherwise this
                    // activity finishes without setting a result here.
                    if (mSession.mUserSelectedGooglePlus) {
                        startSessionActivityForResult(new Intent(this,
                                NameActivity.class), 1018);
                    } else {
                        finish();
                    }
                    break;
                case 1023:
                    // The Picasa info screen is added only when the user data holds a value under
                    // the Picasa user key; both paths then reach the terms screen under 1010.
                    if (mSession.mUserData.get(GLSUser.ResponseKey.PICASA_USER.getWire()) != null) {
                        startSessionActivityForResult(new Intent(this,
                                PicassaInfoActivity.class), 1029);
                    } else {
                        startSessionActivityForResult(new Intent(this,
                                TermsOfServiceActivity.class), 1010);
                    }
                    break;
                case 1025:
                    // Only the profile task's OK ends the flow with OK. Any other result opens the
                    // error screen, and whatever that screen returns falls to the default cases
                    // and ends with cancel.
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        startSessionActivityForResult(new Intent(this,
                                ShowErrorActivity.class), 1034);
                    }
                    break;
                case 1029:
                    startSessionActivityForResult(new Intent(this,
                            TermsOfServiceActivity.class), 1010);
                    break;
                default:
                    setResult(RESULT_CANCELED);
                    finish();
            }
        }
    }
}
