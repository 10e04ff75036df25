/*
 * Robolectric tests of push handling on the launcher. They cover registration on first start,
 * subscribing per vakgebied from the options menu, saving subscriptions, unseen badges and an
 * incoming push. Tests call installPlayServices when they need registration. launch then waits for
 * the four list rows and, if asked, for PushManager to report ready. Server state is read and
 * written through StandIns, so a test can act as another client of the push server.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import nl.zaldeto.nen.app.nieuwenormen.activity.VakgebiedenActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Both are set by launch, and the row helpers read from the latest list.
	 */
	private VakgebiedenActivity launcher;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	private void launch(boolean waitForPush) throws Exception {
		launcher = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get();
		list = launcher.findViewById(android.R.id.list);
		// With waitForPush false the wait ends once the rows exist, so a test can act while
		// registration is still busy or never starts.
		assertTrue(StandIns.waitFor(() -> list.getChildCount() == 4 && (!waitForPush || PushManager.getInstance().isReady())));
	}

	private View row(int position) {
		return list.getChildAt(position);
	}

	private void tapRow(int position) {
		list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon_push)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns the entry of settings.messageTypes whose messageType equals the given number, or
	 * null if there is none. Callers read enabled or badgeNumber from it.
	 */
	private static JsonObject messageType(JsonObject settings, int vakgebied) {
		for (JsonElement type : settings.getAsJsonArray("messageTypes"))
			if (type.getAsJsonObject().get("messageType").getAsInt() == vakgebied)
				return type.getAsJsonObject();
		return null;
	}

	@Test
	public void firstStartRegistersAndShowsTheSubscriptions() throws Exception {
		StandIns.installPlayServices();
		launch(true);
		SharedPreferences prefs = launcher.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
		// Registration stores a non-empty id under registration_id and version 1 under appVersion
		// in the PushManager preferences.
		assertFalse(prefs.getString("registration_id", "").isEmpty());
		assertEquals(1, prefs.getInt("appVersion", 0));
		// Nothing is subscribed yet, so row 1 shows the not-important icon.
		assertEquals(R.drawable.ic_action_not_important, icon(row(1)));
		// A new device has no language on the push server; the app sends its own.
		assertTrue(StandIns.waitFor(() -> StandIns.pushSettings().get("language").getAsString().equals("en")));
	}

	@Test
	public void closingTheLauncherStopsItsPushUpdates() throws Exception {
		StandIns.installPlayServices();
		ActivityController<VakgebiedenActivity> controller = Robolectric.buildActivity(VakgebiedenActivity.class).setup();
		assertTrue(StandIns.waitFor(() -> PushManager.getInstance().isReady()));
		// After pause, stop and destroy, reflection checks that PushManager's listener is null and
		// that no local receiver for "refreshPush" remains.
		controller.pause().stop().destroy();
		Field listener = PushManager.class.getDeclaredField("listener");
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mActions");
		listener.setAccessible(true);
		receivers.setAccessible(true);
		assertNull(listener.get(PushManager.getInstance()));
		assertFalse(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(controller.get()))).containsKey("refreshPush"));
	}

	@Test
	public void withoutPlayServicesNothingIsAskedAndSubscribeShowsTheErrorDialog() throws Exception {
		// Without the Play services package no registration starts. isRegistered stays false, and
		// subscribe answers with an error dialog instead of edit mode.
		launch(false);
		assertFalse(PushManager.getInstance().isRegistered());
		shadowOf(launcher).clickMenuItem(R.id.action_subscribe);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		StandIns.waitFor(() -> true);
		// The toggles stay INVISIBLE because edit mode never opened.
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.toggle_notifications).getVisibility());
	}

	@Test
	public void subscribeEditsAndSavesTheSubscriptions() throws Exception {
		StandIns.installPlayServices();
		PausedExecutorService registration = new PausedExecutorService();
		// Async tasks now run on this paused executor, so registration stays unfinished until
		// runAll and the first subscribe gets warning_push_busy.
		ShadowPausedAsyncTask.overrideExecutor(registration);
		launch(false);
		shadowOf(launcher).clickMenuItem(R.id.action_subscribe);
		assertEquals(launcher.getString(R.string.warning_push_busy), ShadowToast.getTextOfLatestToast());

		registration.runAll();
		assertTrue(StandIns.waitFor(() -> PushManager.getInstance().isReady()));
		// The first subscribe after ready enters edit mode: toggles show, next arrows go GONE, and
		// tapping a row checks its toggle instead of opening it.
		shadowOf(launcher).clickMenuItem(R.id.action_subscribe);
		StandIns.waitFor(() -> true);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.toggle_notifications).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.icon_next).getVisibility());
		tapRow(3);
		assertTrue(((android.widget.Checkable) row(3).findViewById(R.id.toggle_notifications)).isChecked());

		// The second subscribe leaves edit mode and saves. The arrows return and the server has
		// messageType 3 enabled. Row 3 shows the important icon, while row 1 stays not important.
		shadowOf(launcher).clickMenuItem(R.id.action_subscribe);
		assertTrue(StandIns.waitFor(() -> row(3).findViewById(R.id.icon_next).getVisibility() == View.VISIBLE));
		assertTrue(messageType(StandIns.pushSettings(), 3).get("enabled").getAsBoolean());
		assertEquals(R.drawable.ic_action_important, icon(row(3)));
		assertEquals(R.drawable.ic_action_not_important, icon(row(1)));
	}

	@Test
	public void aFailedSaveShowsTheError() throws Exception {
		StandIns.installPlayServices();
		launch(true);
		// The first subscribe opens edit mode while the server is up. Only the save started by the
		// second one meets the server down.
		shadowOf(launcher).clickMenuItem(R.id.action_subscribe);
		System.setProperty("stand-in.down", "true");
		shadowOf(launcher).clickMenuItem(R.id.action_subscribe);
		assertTrue(StandIns.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(launcher.getString(R.string.error_savesubscriptions), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBadgeShowsTheUnseenCountUntilTheVakgebiedIsOpened() throws Exception {
		StandIns.installPlayServices();
		launch(true);
		// Subscribing on the server, then starting over with StandIns.start and a second launch,
		// makes the launcher read the server's counts on startup.
		StandIns.subscribeOnServer(1);

		StandIns.start();
		launch(true);
		TextView badge = row(1).findViewById(R.id.badge);
		// The test expects a badge of 7 for row 1 after the fresh start.
		assertEquals("7", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		tapRow(1);
		StandIns.waitFor(() -> true);
		// Opening the vakgebied hides the badge at once, and badgeNumber is expected to drop to 0
		// on the server.
		assertEquals(View.GONE, row(1).findViewById(R.id.badge).getVisibility());
		assertTrue(StandIns.waitFor(() -> messageType(StandIns.pushSettings(), 1).get("badgeNumber").getAsInt() == 0));
	}

	@Test
	public void aPushShowsANotificationAndReloadsTheSubscriptions() throws Exception {
		StandIns.installPlayServices();
		launch(true);
		StandIns.subscribeOnServer(2);

		// Addressed to the app's own package with the receive action, so a receiver declared for
		// that action in this package gets it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(launcher.getPackageName());
		launcher.sendBroadcast(push.putExtra("message", "2 nieuwe normen"));
		// PushReceiver's "refreshPush" broadcast makes the launcher reload, so row 2's badge
		// appears showing 2.
		assertTrue(StandIns.waitFor(() -> row(2).findViewById(R.id.badge).getVisibility() == View.VISIBLE));
		assertEquals("2", ((TextView) row(2).findViewById(R.id.badge)).getText().toString());

		NotificationManager manager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("2 nieuwe normen", shadowOf(notification).getContentText());
		// The notification's content intent is expected to open VakgebiedenActivity.
		assertEquals(VakgebiedenActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
