/*
 * Keeps one process-wide AppData that holds the user settings and the current order tracker,
 * persisted in default shared preferences under GLOBAL_DATA. getInstance builds or reloads it and
 * refreshes its Context on every call. save writes the settings and then the JSON. reset clears
 * the tracker, the driver profile, the session and all default preferences, then drops the cached
 * instance.
 */
package ir.melnovio.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import ir.melnovio.model2.Session;

public class AppData {
    /**
     * Every field is static or transient, so Gson's default rules neither write nor read them; the
     * stored JSON carries none of this state, and settings are reloaded separately.
     */
    @Expose
    private static transient AppData instance;
    @Expose
    private transient Context context;

    @Expose
    private transient int counter;
    @Expose
    private transient int pageIndex = 0;
    @Expose
    private transient int selectedId = -1;

    @Expose
    private transient UserProfile settings;

    @Expose
    private transient OrderRequest tracker;

    private AppData(Context context) {
        this.context = context;
    }

    public static AppData getInstance(Context context) {
        if (instance == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString("GLOBAL_DATA", "");
            // A missing key yields "", Gson returns null for that, and a fresh instance with
            // default settings is built.
            instance = new Gson().fromJson(json, AppData.class);
            if (instance == null) {
                instance = new AppData(context);
                instance.settings = new UserProfile();
            } else {
                instance.settings = UserProfile.loadFromPreferences(context);
            }
        }
        // Set on every call, because an instance rebuilt by Gson has no Context and the caller's
        // may be newer.
        instance.context = context;
        return instance;
    }

    public UserProfile getSettings() {
        if (settings == null)
            settings = new UserProfile();
        return settings;
    }

    public void setTracker(OrderRequest tracker) {
        this.tracker = tracker;
    }

    public void save() {
        getSettings().saveToPreferences(context);
        String json = new Gson().toJson(this);
        // Skips the write when the stored JSON already matches; apply writes asynchronously.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getString("GLOBAL_DATA", "").equals(json))
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GLOBAL_DATA", json).apply();
    }

    public OrderRequest getTracker() {
        if (tracker == null)
            tracker = new OrderRequest();
        return tracker;
    }

    public void reset() {
        pageIndex = 0;
        selectedId = -1;
        counter = 0;
        getTracker().clearSavedMotorData(context);
        tracker = null;
        settings = null;
        DriverProfile.getCurrent(context).clearStorage(context);
        Session.getInstance(context).clearSession(context);
        // commit wipes every default preference synchronously, and nulling instance makes the next
        // getInstance start from scratch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        instance = null;

    }

    public boolean hasDriverProfile() {
        // getCurrent never returns null, so the id decides the result: a profile created empty has
        // id 0.
        return DriverProfile.getCurrent(context) != null && DriverProfile.getCurrent(context).getId() != 0;
    }

    public boolean isTracking() {
        return getTracker().getId() > 0;
    }
}
