/*
 * Turns an incoming broadcast into a notification and a local refresh. The notification's text is
 * the intent's "message" extra, and tapping it opens VakgebiedenActivity. The local "refreshPush"
 * broadcast lets receivers in this process reload. On Android O and later the "push" channel is
 * created first, because a notification posted without a channel is not shown there.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import nl.zaldeto.nen.app.nieuwenormen.activity.VakgebiedenActivity;

/**
 * Receives a push message from Google Cloud Messaging: shows its text as a notification that opens
 * the launcher, and has the subscriptions and badges reloaded.
 */
public class PushReceiver extends BroadcastReceiver {

	/**
	 * Creating a channel whose id already exists leaves its importance as it is, so running this
	 * on every message does no harm.
	 */
	private static final String CHANNEL = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// The explicit intent and request code 0 are the same every time. FLAG_IMMUTABLE gives the
		// mutability that Android 12 and later require every PendingIntent to declare.
		Intent open = new Intent(context, VakgebiedenActivity.class);
		builder.setSmallIcon(R.drawable.icon_norm)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(intent.getStringExtra("message"))
			.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
			.setAutoCancel(true);
		// Id 0 is used for every message, so a new push replaces the earlier notification instead
		// of adding another.
		manager.notify(0, builder.build());

		// Only receivers registered through LocalBroadcastManager in this process get this, after
		// the notification is already posted.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refreshPush"));
	}
}
