// Stand-in for com.crashlytics.android.answers.ShareEvent (Crashlytics Answers): a share event,
// logged by the stand-in Answers.
package com.crashlytics.android.answers;

public class ShareEvent {
}
