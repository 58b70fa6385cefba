package com.quatatra.activities;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The application; keeps the open activities so they can be closed together. */
public class EasyRongApplication extends Application {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();)
			if (it.next().isFinishing())
				it.remove();
		if (!activities.contains(activity))
			activities.add(activity);
	}

	/** Finishes every registered activity except keep (which may be null). */
	public static void closeOther(Activity keep) {
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
			Activity a = it.next();
			if (a != keep) {
				a.finish();
				it.remove();
			}
		}
	}

	public static void exit() {
		closeOther(null);
	}
}
