/*
 * Drives the steps after a Google account is added: an optional profile task, then an optional
 * credit card screen, then the sync intro, whose result ends setup. Every launch goes through the
 * overridden startActivityForResult, which records the request code in mNextRequest.
 * onActivityResult maps each returned request to afterAddAccount or the next step. A result code
 * of 1 from any step ends this activity with that same code.
 */
package com.google.android.gsf.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public class AddAccountActivity extends BaseActivity {

    /**
     * mProfileResult is BEFORE_PROFILE until the profile task is launched and PROFILE_PROGRESS
     * afterwards, so a later call to afterAddAccount skips the profile step.
     */
    private static int BEFORE_PROFILE = -1;
    private static int PROFILE_PROGRESS = 0;

    public AddAccountActivity() {
    }

    @Override
    public void startActivityForResult(Intent intent, int request) {
        mNextRequest = request;
        super.startActivityForResult(intent, request);
    }

    /**
     * This function is called after a new Google account is added.
     * Execution may then proceed to the profile task, the credit card flow or the sync intro.
     */
    public void afterAddAccount() {
        // Finish with the Google+ activity first
        if (mSession.mUserSelectedGooglePlus
                && mSession.mProfileResult == BEFORE_PROFILE) {
            mSession.mProfileResult = PROFILE_PROGRESS;
            Intent intent = new Intent(this, ProfileTask.class);
            startActivityForResult(intent, 1025);
        } else {
            // The credit card step runs only when the session needs one and the mSkipCreditCard
            // test hook is off; a test hook intent, when set, replaces the default one.
            if (mSession.mNeedsCreditCard && !sTestHooks.mSkipCreditCard) {
                try {
                    Intent intent = new Intent("com.android.vending.billing.ADD_CREDIT_CARD");

                    if (sTestHooks.mMarketIntent != null) {
                        intent = sTestHooks.mMarketIntent;
                    }

                    intent.putExtra("authAccount", mSession.mUsername);

                    String firstName = (String) mSession.mUserData.get(
                            BackendStub.Key.FIRST_NAME.getWire());
                    String lastName = (String) mSession.mUserData.get(
                            BackendStub.Key.LAST_NAME.getWire());

                    // The cardholder name is sent only when both parts exist; for example, first
                    // "A" and last "B" give "A B".
                    if (firstName != null && lastName != null) {
                        intent.putExtra("cardholder_name", firstName + " " + lastName);
                    }

                    startActivityForResult(intent, 1020);
                    return;
                } catch (SecurityException e) {
                } catch (ActivityNotFoundException e) {
                    // Couldn't start Market to add credit card.
                }
            }
            // Reached when no credit card is needed, or when launching it threw SecurityException
            // or ActivityNotFoundException.
            startActivityForResult(new Intent(this, SyncIntroActivity.class), 1005);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result == 1) {
            setResult(1);
            finish();
        } else {
            switch (request) {
                // The credit card result is not inspected: any result other than 1 moves on to the
                // sync intro.
                case 1020:
                    Intent i = new Intent(this, SyncIntroActivity.class);
                    startActivityForResult(i, 1005); // SyncIntro is the last activity.
                    break;
                case 1025: {
                    // A successful profile task falls through into the 1034 case and resumes
                    // afterAddAccount. A failure shows the error screen first and resumes once
                    // that screen returns.
                    if (result != RESULT_OK) {
                        i = new Intent(this, ShowErrorActivity.class);
                        startActivityForResult(i, 1034); // To continue after the next activity.
                        break;
                    }
                }
                case 1034: // full screen error dialog result
                    // ProfileTask is finished
                    afterAddAccount();
                    break;
                case 1005: // End of the SUW.
                    onSetupComplete(true);
                    setResult(RESULT_OK);
                    finish();
                    break;
                default: {
                    Log.e("GLSActivity", "Unknown activity result req=" + request + " rc=" + result);
                    super.onActivityResult(request, result, data);
                }
                break;
            }
        }
    }
}
