/*
 * Stand-in for the MyTracker analytics SDK, which no registry here serves: starting it does
 * nothing and nothing is sent.
 */
package com.my.tracker;

import android.app.Application;

public final class MyTracker {
    private MyTracker() {
    }

    public static void initTracker(String sdkKey, Application application) {
    }
}
