/*
 * Wraps a few framework calls as static methods so that callers reach them in one place. The two
 * action bar methods do nothing when the activity has no action bar.
 */
package com.google.android.gsf.login;

import android.app.ActionBar;
import android.app.Activity;
import android.net.TrafficStats;
import android.os.SystemProperties;
import android.util.EventLog;
import android.view.MenuItem;

/**
 * Thin static wrappers for framework calls that not every platform level has.
 */
public class Compat {

    public static void eventLogWriteEvent(int tag, String str) {
        EventLog.writeEvent(tag, str);
    }

    /**
     * The tag applies only to sockets that the calling thread opens, and it stays until cleared on
     * that same thread.
     */
    public static void trafficStatsSetThreadStatsTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }

    public static void trafficStatsClearThreadStatsTag() {
        TrafficStats.clearThreadStatsTag();
    }

    public static void actionBarSetDisplayShowHomeEnabled(Activity activity, boolean show) {
        // getActionBar gives null when the activity's theme has no action bar, so the check avoids
        // a NullPointerException.
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(show);
        }
    }

    public static void actionBarSetDisplayShowTitleEnabled(Activity activity, boolean show) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(show);
        }
    }

    /**
     * True on builds without telephony, which mark themselves with ro.carrier=wifi-only.
     */
    public static boolean isWifiOnlyBuild() {
        return "wifi-only".equals(SystemProperties.get("ro.carrier"));
    }

    public static void menuItemSetShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
