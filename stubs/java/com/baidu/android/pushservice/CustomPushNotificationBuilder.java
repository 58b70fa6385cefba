// Stand-in for the Baidu push SDK (a push service): binds at once and reports to the app's own receiver.
package com.baidu.android.pushservice;

/** How push notifications look; kept, no notification is ever posted by the stand-in. */
public class CustomPushNotificationBuilder {
	final int layoutId, iconViewId, titleViewId, textViewId;
	int flags, defaults, statusbarIcon, layoutDrawable;
	String sound;

	public CustomPushNotificationBuilder(int layoutId, int iconViewId, int titleViewId, int textViewId) {
		this.layoutId = layoutId;
		this.iconViewId = iconViewId;
		this.titleViewId = titleViewId;
		this.textViewId = textViewId;
	}

	public void setNotificationFlags(int flags) {
		this.flags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		statusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		layoutDrawable = drawable;
	}

	public void setNotificationSound(String uri) {
		sound = uri;
	}
}
