// Stand-in for com.crashlytics.android.answers.Answers (Crashlytics Answers analytics): events are
// written to android.util.Log instead of being sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom event " + event);
    }

    public void logShare(ShareEvent event) {
        Log.i(TAG, "share event");
    }

    public void logInvite(InviteEvent event) {
        Log.i(TAG, "invite event");
    }
}
