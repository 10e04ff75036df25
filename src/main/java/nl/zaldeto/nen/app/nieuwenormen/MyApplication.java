/*
 * Creates a Google Analytics tracker when the app starts and offers a static call that reports
 * screen views to it.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class MyApplication extends Application {
	
	private static Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		
		tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
	}
	
	/**
	 * Does nothing until onCreate has created the tracker; the name is set as the screen field
	 * before an app-view hit is sent.
	 */
	public static void trackScreenView(String screenName) {
		if (tracker != null) {
			tracker.set("&cd", screenName);
			tracker.send(MapBuilder.createAppView().build());
		}
	}

}
