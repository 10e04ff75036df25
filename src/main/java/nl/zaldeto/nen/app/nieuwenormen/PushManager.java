package nl.zaldeto.nen.app.nieuwenormen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import nl.zaldeto.nen.app.nieuwenormen.model.PushMessageType;
import nl.zaldeto.nen.app.nieuwenormen.model.PushSettings;

public class PushManager {
    /**
     * Set by init(); getInstance() returns null until init() has run at least once.
     */
    private static PushManager instance;

    /**
     * Create custom interface for triggering status change events.
     */
    public interface OnStatusChangeListener {
        public void onPushStatusChange();
    }

    /**
     * Construct new push manager.
     * @param context The Android context.
     */
    public PushManager(Context context) {
        this.context = context;
        // The queue is built from the context passed in, which init() makes the application
        // context so the singleton does not hold on to an activity.
        requestQueue = Volley.newRequestQueue(context);
        // Reads the stored id once; an empty string here means no usable registration, either none
        // saved or one saved under another app version.
        registrationId = getRegistrationId();
    }

    /* ************************************************
       CONSTANTS
     ************************************************ */

    /**
     * Unique identifier of the current project at the push server.
     */
    final static private String PROJECT_ID = "YOUR_PUSH_PROJECT_ID";

    /**
     * The base URL of the push server.
     */
    final static private String PUSH_SERVER_URL = System.getProperty("push.server.url", "https://push.notify.example/");

    /**
     * Preference key of the GCM registration id.
     */
    final static private String PREFS_REGISTRATION_ID = "registration_id";

    /**
     * Preference key of the app version.
     */
    final static private String PREFS_APP_VERSION = "appVersion";

    /**
     * Tag identifying this class during logging.
     */
    final static private String TAG = "PushManager";

    /**
     * Google Project id required for Google Cloud Messaging.
     */
    final static private String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";

    /* ************************************************
       MEMBER VARIABLES
     ************************************************ */

    /**
     * Stores the current context.
     */
    private final Context context;

    /**
     * Stores the Volley request queue.
     */
    private final RequestQueue requestQueue;

    /**
     * The status change listener.
     */
    private PushManager.OnStatusChangeListener listener;

    /**
     * The current registration id.
     */
    private String registrationId;

    /**
     * A list of the currently active subscriptions.
     */
    private SparseIntArray vakgebiedSubscribed;

    /**
     * True when loading is in progress.
     */
    private boolean isLoading;

    /**
     * True when registration is in progress.
     */
    private boolean isRegistering;

    /**
     * App language to detect updates.
     */
    private String language;

    /* ************************************************
       STATIC HELPERS
     ************************************************ */

    /**
     * Return singleton instance.
     * @return The singleton instance.
     */
    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Initialize singleton.
     * @param activity The Android calling activity.
     */
    public static void init(Activity activity) {
        // Only the first call builds the manager; later calls reuse it but still re-run the push
        // checks with the new activity.
        if (instance == null) {
            instance = new PushManager(activity.getApplicationContext());
        }
        // Passes false so startup never shows toasts or the Play Services dialog.
        instance.ensurePush(activity, false);
    }

    /* ************************************************
       CUSTOM METHODS
     ************************************************ */

    /**
     * Register push change listener.
     * Will receive status change events.
     * @param listener
     */
    public void registerListener(PushManager.OnStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unregister push change listener, unless another one has taken its place.
     * @param listener
     */
    public void unregisterListener(PushManager.OnStatusChangeListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Ensure device is registered and able to handle pushes.
     * @param activity The Android calling activity.
     * @param warnings True to generate toast warnings.
     * @return True on success, false on failure.
     */
    public boolean ensurePush(Activity activity, boolean warnings) {
        // Only the last branch returns true; the two middle branches start background work and
        // report readiness later through the listener.
        boolean result = false;
        if (checkPlayServices(activity, warnings) == false) {
            // do nothing
        }
        else if (isRegistered() == false) {
            // registerInBackground() itself fetches the subscriptions once it finishes, so this
            // branch does not also call retrieveActiveSubscriptions().
            registerInBackground();
            if (warnings) {
                Toast.makeText(activity, R.string.warning_push_busy, Toast.LENGTH_LONG).show();
            }
        }
        else if (vakgebiedSubscribed == null) {
            retrieveActiveSubscriptions();
            if (warnings) {
                Toast.makeText(activity, R.string.warning_push_busy, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Resave language to prevent mismatches
            if (language != null && language.equals(Locale.getDefault().getLanguage()) == false) {
                saveLanguage();
            }
            result = true;
        }
        return result;
    }

    /**
     * Check whether the device has Google Play Services.
     * @param activity The Android calling activity.
     * @param warnings True to generate toast warnings.
     * @return True if supported, false otherwise.
     */
    private boolean checkPlayServices(Activity activity, boolean warnings) {
        boolean result = true;
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            if (warnings) {
                if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
                    // 9000 is the request code handed to the Play Services error dialog.
                    GooglePlayServicesUtil.getErrorDialog(code, activity, 9000).show();
                }
                else {
                    Toast.makeText(activity, R.string.error_checkplayservices, Toast.LENGTH_LONG).show();
                }
            }
            Log.w(TAG, "Push notifications not available on this device");
            result = false;
        }
        return result;
    }

    /**
     * Return whether the device is registered or not.
     * @return True if registered, false if not.
     */
    public boolean isRegistered() {
        // Both null and the empty string from getRegistrationId() count as unregistered.
        return (registrationId != null && registrationId.length() > 0);
    }

    /**
     * Return whether the device is ready to handle pushes.
     * @return True if ready, false if not.
     */
    public boolean isReady() {
        // Ready needs a subscription map as well; it stays null until a server response arrives or
        // saveSubscriptions() sets it.
        return isRegistered() && (vakgebiedSubscribed != null);
    }

    /**
     * Register device with GCM in the background.
     */
    public void registerInBackground() {
        // Guards against a second registration while one is running; the flag is cleared only in
        // onPostExecute on the main thread.
        if (isRegistering == false) {
            isRegistering = true;
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String registrationId = null;
                    try {
                        // Register with Google Cloud Messaging.
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        // If register throws, the id stays null and nothing is written to
                        // preferences, so the next start tries again.
                        registrationId = gcm.register(GCM_PROJECT_ID);

                        SharedPreferences prefs = getGCMPreferences();
                        int appVersion = getAppVersion();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(PREFS_REGISTRATION_ID, registrationId);
                        // The app version is stored with the id so that getRegistrationId() drops
                        // the id after an update.
                        editor.putInt(PREFS_APP_VERSION, appVersion);
                        editor.commit();
                    } catch (IOException ex) {
                        Log.e(TAG, "Error registering for GCM: " + ex.getMessage());
                    }
                    return registrationId;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Result may be null on failure; retrieveActiveSubscriptions() then does
                    // nothing because isRegistered() is false.
                    PushManager.this.registrationId = result;
                    retrieveActiveSubscriptions();
                    isRegistering = false;
                }
            }.execute();
        }
    }

    /**
     * Retrieve active subscriptions for this device.
     * Calls onPushStatusChange of the listener object.
     */
    public void retrieveActiveSubscriptions() {
        // Skips the call while a request is in flight, so overlapping calls do not send duplicate
        // requests.
        if (isRegistered() && isLoading == false) {
            isLoading = true;
            requestQueue.add(new GsonRequest<PushSettings>(
                String.format("%ssettings?projectId=%s&deviceId=%s", PUSH_SERVER_URL, PROJECT_ID, registrationId),
                Request.Priority.IMMEDIATE,
                false,
                PushSettings.class,
                new Response.Listener<PushSettings>() {
                    @Override
                    public void onResponse(PushSettings response) {
                        if (response != null) {
                            // Each value is the badge count for an enabled type and -1 for a
                            // disabled one, so 3 unseen on an enabled type is stored as 3, and a
                            // disabled type as -1.
                            vakgebiedSubscribed = new SparseIntArray(response.messageTypes.size());
                            Iterator<PushMessageType> i = response.messageTypes.iterator();
                            while (i.hasNext()) {
                                PushMessageType messageType = i.next();
                                vakgebiedSubscribed.put(
                                    messageType.messageType,
                                    (messageType.enabled ? messageType.badgeNumber : -1)
                                );
                            }
                            language = response.language;
                            // A response without a language differs too, so the app's own is saved.
                            if (Locale.getDefault().getLanguage().equals(language) == false) {
                                saveLanguage();
                            }
                        }
                        else {
                            // A null response still gives an empty map so isReady() turns true and
                            // the listener is not left waiting.
                            vakgebiedSubscribed = new SparseIntArray();
                        }
                        if (listener != null) {
                            listener.onPushStatusChange();
                        }
                        isLoading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError ex) {
                        Log.e(TAG, "Failed to get Push settings: " + ex.getLocalizedMessage());
                        // On error the map stays as it was, possibly null, and listeners are told
                        // anyway so they can leave their loading state.
                        if (listener != null) {
                            listener.onPushStatusChange();
                        }
                        isLoading = false;
                    }
                }
            ));
        }
    }

    /**
     * Copy current push subscriptions.
     * @return An array of push subscriptions.
     */
    public SparseIntArray copySubscriptions() {
        // Assumes the map is loaded; callers should check isReady() first.
        SparseIntArray copy = new SparseIntArray(vakgebiedSubscribed.size());
        for (int i = 0; i < vakgebiedSubscribed.size(); i++) {
            copy.put(vakgebiedSubscribed.keyAt(i), vakgebiedSubscribed.valueAt(i));
        }
        return copy;
    }

    /**
     * Set new active subscriptions. Uses a callback to wait for the server response.
     * @param vakgebieden Array containing the new pushStatus for each vakgebied.
     * @param listener The listener which should be called after done. Returns a boolean with success or failure.
     */
    public void saveSubscriptions(SparseIntArray vakgebieden, final Response.Listener<Boolean> listener) {
        int i;
        // The local map is replaced before the server call, so it shows the new values even if the
        // save fails.
        vakgebiedSubscribed = new SparseIntArray(vakgebieden.size());
        for (i = 0; i < vakgebieden.size(); i++) {
            vakgebiedSubscribed.put(vakgebieden.keyAt(i), vakgebieden.valueAt(i));
        }
        if (isRegistered()) {
            // Generate object to send
            PushSettings pushSettings = new PushSettings();
            pushSettings.projectId = PROJECT_ID;
            pushSettings.deviceId = registrationId;
            pushSettings.deviceType = "android";
            pushSettings.language = Locale.getDefault().getLanguage();
            pushSettings.messageTypes = new ArrayList<PushMessageType>();
            for (i = 0; i < vakgebiedSubscribed.size(); i++) {
                PushMessageType messageType = new PushMessageType();
                messageType.messageType = vakgebiedSubscribed.keyAt(i);
                // Only enabled flags are sent; badge counts are not part of this request.
                messageType.enabled = (vakgebiedSubscribed.valueAt(i) > -1);
                pushSettings.messageTypes.add(messageType);
            }
            // Send object in the background
            requestQueue.add(new GsonRequest<PushSettings>(
                PUSH_SERVER_URL + "settings",
                Request.Priority.HIGH,
                false,
                PushSettings.class,
                pushSettings,
                new Response.Listener<PushSettings>() {
                    @Override
                    public void onResponse(PushSettings response) {
                        listener.onResponse(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError ex) {
                        Log.e(TAG, "Failed to save Push settings: " + ex.getLocalizedMessage());
                        listener.onResponse(false);
                    }
                }
            ));
        }
        else {
            // Without a registration id the new values are kept locally but the listener is told
            // the save failed.
            listener.onResponse(false);
        }
    }

    /**
     * Save the current app language to the push server.
     */
    private void saveLanguage() {
        // Stored before sending so ensurePush() does not resend while this request is pending.
        language = Locale.getDefault().getLanguage();
        PushSettings pushSettings = new PushSettings();
        pushSettings.projectId = PROJECT_ID;
        pushSettings.deviceId = registrationId;
        pushSettings.deviceType = "android";
        pushSettings.language = language;
        requestQueue.add(new GsonRequest<PushSettings>(
            PUSH_SERVER_URL + "settings",
            Request.Priority.HIGH,
            false,
            PushSettings.class,
            pushSettings,
            null,
            null
        ));
    }

    /**
     * Retrieve subscription status for a norm category. Should only be called in a ready state.
     * @param id Norm category id
     * @return True if subscribed, false if not.
     */
    public boolean hasSubscription(int id) {
        // Missing ids default to -1, so unknown categories count as not subscribed.
        return (vakgebiedSubscribed != null && vakgebiedSubscribed.get(id, -1) > -1);
    }

    /**
     * Retrieve unseen norm count for a category. Should only be called in a ready state.
     * @param id Norm category id
     * @return Unseen norm count.
     */
    public int getBadgeCount(int id) {
        // A disabled category yields -1 here, which callers should treat as no badge.
        return (vakgebiedSubscribed != null ? vakgebiedSubscribed.get(id, 0) : 0);
    }

    /**
     * Marks a norm category as seen in the push server.
     * @param id Norm category id.
     * @return True if sent, false if not.
     */
    public boolean markVakgebiedAsSeen(int id) {
        boolean result = false;
        // Only sends when there is something to clear, so repeated calls with count 0 cost no
        // request.
        if (isRegistered() && getBadgeCount(id) > 0) {
            // Set badgeCount to 0 locally
            vakgebiedSubscribed.put(id, 0);

            // Generate object to send
            PushSettings pushSettings = new PushSettings();
            pushSettings.projectId = PROJECT_ID;
            pushSettings.deviceId = registrationId;
            pushSettings.deviceType = "android";
            pushSettings.messageTypes = new ArrayList<PushMessageType>();
            PushMessageType messageType = new PushMessageType();
            messageType.messageType = id;
            pushSettings.messageTypes.add(messageType);

            // Send object in the background
            requestQueue.add(new GsonRequest<PushSettings>(
                PUSH_SERVER_URL + "settings/lastseen",
                Request.Priority.LOW,
                false,
                PushSettings.class,
                pushSettings,
                null,
                null
            ));
            result = true;
        }
        return result;
    }

    /**
     * Return the shared Google Cloud Messaging preferences.
     * @return A SharedPreferences object
     */
    private SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences(PushManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Retrieve the GCM registration id from the shared preferences.
     * @return The GCM registration id.
     */
    private String getRegistrationId() {
        String value;
        if (registrationId != null) {
            value = registrationId;
        }
        else {
            SharedPreferences prefs = getGCMPreferences();
            // Default "" keeps the value non-null; isRegistered() treats it as not registered.
            value = prefs.getString(PREFS_REGISTRATION_ID, "");
            if (value == null || value.length() == 0) {
                Log.i(TAG, "Registration not found.");
                value = "";
            }
            else {
                // Check if app was updated - otherwise recreate registration
                int savedVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
                int currentVersion = getAppVersion();
                if (savedVersion != currentVersion) {
                    Log.i(TAG, "App version changed.");
                    value = "";
                }
            }
        }
        return value;
    }

    /**
     * Gets the application version, used for determining update status.
     * @return int The current application version
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
