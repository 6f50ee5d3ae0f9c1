// Stand-in for com.crashlytics.android.answers.InviteEvent (Crashlytics Answers): an invite event,
// logged by the stand-in Answers.
package com.crashlytics.android.answers;

public class InviteEvent {
}
