package nl.zaldeto.nen.app.nieuwenormen;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import nl.zaldeto.nen.app.nieuwenormen.stubs.StandInServer;

/** The host's part for tests and the start: the stand-in server, Play services on the device, waiting for the network. */
public final class StandIns {

	/** Points the app at the stand-in server (one for the whole JVM, answering again) and drops the singletons of an earlier run, as a new process would. */
	public static void start() throws Exception {
		System.clearProperty("stand-in.down");
		// The server is started once per JVM; the property outlives each test.
		if (System.getProperty("feed.server.url") == null) {
			String url = new StandInServer().url();
			// Feed and push share one server under different path prefixes.
			System.setProperty("feed.server.url", url + "feed/");
			System.setProperty("push.server.url", url + "push/");
		}
		for (Class<?> manager : new Class<?>[] {DataManager.class, PushManager.class, LocalBroadcastManager.class}) {
			// The support library names its singleton field mInstance, the app's own are named
			// instance; nulling them makes the next init build new ones.
			Field instance = manager.getDeclaredField(manager == LocalBroadcastManager.class ? "mInstance" : "instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	public static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs every main looper task that is due; background loads finish meanwhile, and the
			// sleep gives them time.
			shadowOf(getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			// Callers that ignore the result use a never-true condition as a fixed ten-second
			// wait.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	/** Whether the analytics stand-in logged a screen view of that name. */
	public static boolean tracked(String screen) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			if (item.msg.contains("&cd=" + screen + ","))
				return true;
		return false;
	}

	/** This device's record on the push stand-in. */
	public static JsonObject pushSettings() {
		return push("GET", "settings?projectId=YOUR_PUSH_PROJECT_ID&deviceId=" + deviceId(), null);
	}

	/** Subscribes this device to a vakgebied on the push stand-in, as another client of the server would. */
	public static void subscribeOnServer(int vakgebied) {
		push("POST", "settings", "{projectId: 'YOUR_PUSH_PROJECT_ID', deviceId: '" + deviceId() + "', messageTypes: [{messageType: " + vakgebied + ", enabled: true}]}");
	}

	private static String deviceId() {
		// Empty when the device has not registered.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PushManager", Context.MODE_PRIVATE).getString("registration_id", "");
	}

	private static JsonObject push(String method, String path, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("push.server.url") + path).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			// An error status makes getInputStream throw, and the IOException fails the calling
			// test.
			return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
