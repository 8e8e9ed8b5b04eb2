package com.google.android.gsf.login;

/**
 * Tells a user of the photo albums service how the albums join the new profile. Shown only when
 * the sign-in reply named such a user; Next returns RESULT_OK, Back RESULT_CANCELED.
 */
public class PicassaInfoActivity extends PlusFaqActivity {

    @Override
    protected int getContentView() {
        return R.layout.picassa_info_activity;
    }
}
