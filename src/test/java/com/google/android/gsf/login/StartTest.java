package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: an app asks the authenticator for a new com.google account with no password, and the
 * screen that the returned intent leads to is shown. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void addAccountShowsTheIntro() throws Exception {
        Response response=new Response();
        authenticator().addAccount(response, "com.google", null, null, new Bundle());
        Intent intent=response.mResult.getParcelable(AccountManager.KEY_INTENT);

        Activity flow=launch(intent);
        Activity shown=next(flow);
        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : texts(shown)) System.out.println("  " + text);

        assertEquals(AccountIntroUIActivity.class, shown.getClass());
    }
}
