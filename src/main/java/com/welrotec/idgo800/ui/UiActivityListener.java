package com.welrotec.idgo800.ui;

import android.app.Activity;

/**
 * Your class should implement this interface so that it can be notified when an activity
 * (such as a user prompt) is launched or finished.
 */
public interface UiActivityListener {
	/**
	 * Your class should implement this method to be notified of when an activity such as
	 * a user prompt is launched.
	 * @param activity The activity that was launched.
	 * @see <a href="http://developer.android.com/reference/android/app/Activity.html">http://developer.android.com/reference/android/app/Activity.html</a>
	 */
	public void onUiActivityStarted(Activity activity);
	
	/**
	 * Your class should implement this method to be notified of when an activity such as
	 * a user prompt is finished.
	 * @param activity The activity that finished.
	 * @see <a href="http://developer.android.com/reference/android/app/Activity.html">http://developer.android.com/reference/android/app/Activity.html</a>
	 */
	public void onUiActivityStopped(Activity activity);
}
