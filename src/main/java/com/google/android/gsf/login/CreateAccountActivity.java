/*
 * Runs the new-account wizard as a chain of child screens and tasks. Each step is started with
 * startSessionActivityForResult under its own request code, and onActivityResult uses that code to
 * pick the next step. A RESULT_CANCELED result is routed to handleBack, which restarts the step
 * before the one that was cancelled. Result code 1 from any step ends the whole wizard with that
 * code. Steps share what has been gathered so far through mSession, such as the username, the
 * recovery details and whether Google+ was picked. The forward order is name, username,
 * availability check, password, recovery, optional Google+ screens, terms of service and finally
 * the account-creation task.
 */
package com.google.android.gsf.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Request codes are shared between onActivityResult and handleBack, so a new step needs an entry
 * in both switches, or its results fall through to the superclass.
 */
public class CreateAccountActivity extends AddAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation: when the activity is recreated from saved state, a second name
        // screen is not launched on top of the flow already under way.
        if (savedInstanceState == null) {
            startSessionActivityForResult(new Intent(this, NameActivity.class),
                1018);
        }
    }

    /**
     * Maps the request code of a cancelled step to the screen the user goes back to. For example,
     * cancelling the password screen (1012) restarts the username screen (1028), and cancelling
     * the first name screen (1018) or step 1009 ends the wizard with RESULT_CANCELED.
     */
    private void handleBack(int request, int result, Intent data) {
        switch (request) {
            case 1003:
                startSessionActivityForResult(new Intent(this, UsernameActivity.class),
                        1028);
                break;
            case 1009:
                setResult(result);
                finish();
                break;
            // Backing out of the terms step goes to startGoogleServicesActivity rather than to the
            // Google+ screens.
            case 1010:
                startGoogleServicesActivity();
                break;
            case 1012:
                startSessionActivityForResult(new Intent(this, UsernameActivity.class),
                        1028);
                break;
            case 1016:
                startSessionActivityForResult(new Intent(this, UsernameActivity.class),
                        1028);
                break;
            case 1017:
                startSessionActivityForResult(new Intent(this, NameActivity.class),
                    1018);
                break;
            case 1018:
                setResult(result);
                finish();
                break;
            // Back from the Google+ question returns to the recovery intro, whichever route
            // reached the question.
            case 1022:
                startSessionActivityForResult(RecoveryIntroActivity.getIntent(this),
                        1037);
                break;
            case 1023:
            case 1030:
                startSessionActivityForResult(new Intent(this, PlusQueryActivity.class),
                        1022);
                break;
            case 1028:
                startSessionActivityForResult(new Intent(this, NameActivity.class),
                        1018);
                break;
            case 1031:
                // The name screen reached from here can't go back any further.
                Intent nameIntent = new Intent(this, NameActivity.class);
                nameIntent.putExtra("noBack", true);
                startSessionActivityForResult(nameIntent, 1035);
                break;
            case 1037:
                startSessionActivityForResult(new Intent(this, ChoosePasswordActivity.class),
                        1012);
                break;
            case 1038:
                startSessionActivityForResult(
                        RecoveryIntroActivity.getIntent(this), 1037);
                break;
            case 1039:
                startSessionActivityForResult(RecoveryIntroActivity.getIntent(this),
                        1037);
                break;
            // The data of a cancelled 1041 step is still handed to finishGoogleServicesActivity
            // before the user goes back to the Google+ FAQ or the Google+ question, depending on
            // mUserSelectedGooglePlus.
            case 1041:
                finishGoogleServicesActivity(result, data);
                if (mSession.mUserSelectedGooglePlus) {
                    startSessionActivityForResult(
                            new Intent(this, PlusFaqActivity.class),
                            1023);
                } else {
                    startSessionActivityForResult(
                            new Intent(this, PlusQueryActivity.class),
                            1022);
                }
                break;

            // Unknown codes go to the superclass's onActivityResult, not this class's, so they
            // skip the forward routing.
            default:
                super.onActivityResult(request, result, data);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Result code 1 is checked before any per-step handling, so any step can abort the whole
        // wizard, and that code is passed up unchanged.
        if (result == 1) {
            setResult(1);
            finish();
            return;
        } else if (result == RESULT_CANCELED) {
            handleBack(request, result, data);
            return;
        }

        switch (request) {
        case 1003:
            // On success the session is marked as a new account and afterAddAccount takes over.
            if (result == RESULT_OK) {
                mSession.mIsNewAccount = true;
                afterAddAccount();
            } else {
                // On failure, the status carried in data picks the route. USERNAME_UNAVAILABLE
                // reopens the username suggestions (1017). BAD_PASSWORD launches data itself as
                // step 1013, which leads back to the password screen. Any other status launches
                // data as step 1009, whose result ends the wizard.
                GLSUser.Status status = GLSUser.Status.fromExtra(data);
                switch (status) {
                    case USERNAME_UNAVAILABLE:
                        startSessionActivityForResult(
                                new Intent(this, SuggestUsernameActivity.class),
                                1017);
                        break;
                    case BAD_PASSWORD:
                        startSessionActivityForResult(data, 1013);
                        break;
                    default:
                        startSessionActivityForResult(data, 1009);
                        break;
                }
            }
            break;

        case 1009:
            setResult(result);
            finish();
            break;

        case 1010:
            // The account is created only if mTermsOfServiceShown is set; otherwise the wizard
            // ends with result code 1.
            if (mSession.mTermsOfServiceShown) {
                startSessionActivityForResult(
                        new Intent(this, CreateAccountTask.class),
                        1003);
            } else {
                setResult(1);
                finish();
            }
            break;

        case 1012:
            if (result == RESULT_OK) {
                startSessionActivityForResult(
                        RecoveryIntroActivity.getIntent(this),
                        1037);
            }
            break;

        case 1013:
            // Whatever the result of step 1013, the password screen comes next so a new password
            // can be chosen.
            startSessionActivityForResult(
                    new Intent(this, ChoosePasswordActivity.class),
                    1012);
            break;

        case 1016:
            // Availability check: OK moves on to the password, and any other non-cancel result
            // offers suggested usernames.
            if (result == RESULT_OK) {
                startSessionActivityForResult(
                        new Intent(this, ChoosePasswordActivity.class),
                        1012);
            } else {
                startSessionActivityForResult(
                        new Intent(this, SuggestUsernameActivity.class),
                        1017);
            }
            break;

        case 1017:
            // A suggestion accepted with OK skips the availability check. Any other result sends
            // the username through CheckAvailTask again, so 1016 and 1017 can alternate until a
            // free name is found.
            if (result == RESULT_OK) {
                startSessionActivityForResult(
                        new Intent(this, ChoosePasswordActivity.class),
                        1012);
            } else {
                startSessionActivityForResult(
                        new Intent(this, CheckAvailTask.class),
                        1016);
            }
            break;

        case 1018:
            // Records that the name screen has been passed before the username step starts.
            mSession.mNameActivityCompleted = true;
            startSessionActivityForResult(new Intent(this, UsernameActivity.class),
                    1028);
            break;

        case 1022:
            // Choosing Google+ on the question screen requires a name check (1030) first;
            // otherwise the flow goes straight to startGoogleServicesActivity.
            if (mSession.mUserSelectedGooglePlus) {
                startSessionActivityForResult(
                        new Intent(this, NameCheckTask.class),
                        1030);
            } else {
                 startGoogleServicesActivity();
            }
            break;

        case 1023:
            startGoogleServicesActivity();
            break;

        case 1028:
            startSessionActivityForResult(new Intent(this, CheckAvailTask.class),
                    1016);
            break;

        case 1030:
            // A failed name check opens BadNameActivity (1031). When that returns, 1031 and 1035
            // share the routing below.
            if (result == RESULT_OK) {
                startSessionActivityForResult(
                            new Intent(this, PlusFaqActivity.class),
                            1023);
            } else if (result != RESULT_CANCELED) {
                startSessionActivityForResult(
                        new Intent(this, BadNameActivity.class),
                        1031);
            }
            break;

        case 1031:
        case 1035:
            // Same choice as after a name check passes: Google+ users see the FAQ, and others go
            // on to startGoogleServicesActivity.
            if (mSession.mUserSelectedGooglePlus) {
                startSessionActivityForResult(
                        new Intent(this, PlusFaqActivity.class),
                        1023);
            } else {
                startGoogleServicesActivity();
            }
            break;

        case 1037:
            // Recovery intro: OK fetches the country list for mSession.mUsername (1039), and any
            // other result skips recovery entirely.
            if (result == RESULT_OK) {
                Intent i = GetCountryListTask.getIntent(this,
                        mSession.mUsername);
                startSessionActivityForResult(i, 1039);
            } else {
                launchPlusOrTOSActivity();
            }
            break;

        case 1038:
            // Values entered on the recovery form are kept in mSession, so if the user later
            // returns through step 1039 the form is prefilled with them. If data is null, the
            // saved values are left as they were.
            if (data != null) {
                mSession.mSecondaryEmail = data.getStringExtra("r_secondaryEmail");
                mSession.mPhoneNumber = data.getStringExtra("r_phone_number");
                mSession.mPhoneCountryCode = data.getStringExtra("r_country");
            }
            launchPlusOrTOSActivity();
            break;

        case 1039:
            // The r_ keys read here are the ones GetCountryListTask puts in its result. The
            // country is first set from the server default and then replaced by a saved code; for
            // example, a default "US" with a saved "CA" opens the form on "CA".
            if (result == RESULT_OK) {
                RecoveryDataActivity.IntentBuilder builder =
                        RecoveryDataActivity.getIntentBuilder(this,
                        mSession.mUsername);
                Bundle bundle = data.getExtras();
                builder.setCountry(bundle.getString("r_country"));
                builder.setCountryListJson(bundle.getString("r_country_list"));
                builder.setDetail(bundle.getString("r_detail"));
                // Values already entered in this session take precedence over the defaults.
                if (mSession.mSecondaryEmail != null) {
                    builder.setSecondaryEmail(mSession.mSecondaryEmail);
                }
                if (mSession.mPhoneNumber != null) {
                    builder.setPhoneNumber(mSession.mPhoneNumber);
                }
                if (mSession.mPhoneCountryCode != null) {
                    builder.setCountry(mSession.mPhoneCountryCode);
                }
                startSessionActivityForResult(builder.getIntent(),
                        1038);
            } else {
                // A failed fetch does not skip recovery silently: the dialog offers a retry or a
                // skip.
                showTryAgainDialog();
            }
            break;

        case 1041:
            finishGoogleServicesActivity(result, data);
            startSessionActivityForResult(
                    new Intent(this, TermsOfServiceActivity.class),
                    1010);
            break;

        default:
            super.onActivityResult(request, result, data);
        }
    }

    /**
     * The retry button restarts the same fetch under request 1039, so its result re-enters the
     * case above. Skipping and cancelling the dialog both continue with launchPlusOrTOSActivity,
     * so each way of closing it starts a next step.
     */
    private void showTryAgainDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.skip_tryagain_dialog, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(R.string.cannot_talk_to_server_msg);
        new AlertDialog.Builder(this).setPositiveButton(
                R.string.recovery_retry_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = GetCountryListTask.getIntent(
                                CreateAccountActivity.this,
                                mSession.mUsername);
                        startSessionActivityForResult(i, 1039);
                    }
                }).setNegativeButton(
                R.string.recovery_skip_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchPlusOrTOSActivity();
                    }
                }).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        launchPlusOrTOSActivity();
                    }
                }).setView(view).show();
    }

    /**
     * Shared exit from the recovery steps: if isESEnabled() is true the Google+ question (1022)
     * comes next, otherwise the flow goes directly to startGoogleServicesActivity.
     */
    private void launchPlusOrTOSActivity() {
        if (isESEnabled()) {
            startSessionActivityForResult(
                    new Intent(this, PlusQueryActivity.class),
                    1022);
        } else {
            startGoogleServicesActivity();
        }
    }

}
