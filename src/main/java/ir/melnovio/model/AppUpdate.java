/*
 * Turns a JSON update descriptor into a serializable holder of version codes, version names, an
 * APK link and release notes, and records in the default shared preferences which latest version
 * the user dismissed. fromJson is the only factory here. The two dismiss methods share the key
 * "UpdateModel:doNotShow" and compare it with lastVersionCode, so dismissing one version stops
 * hiding the prompt once a higher last_version_code arrives.
 */
package ir.melnovio.model;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate implements Serializable {
    private String lastVersionName;
    private long lastVersionCode;
    private long minVersionCode;
    private String minVersionName;
    private String apkLink;
    private String whatIsNew;
    private boolean showFromGooglePlay;
    private boolean autoDownload;

    /**
     * Reads six required keys and two optional booleans. If the text is not valid JSON, the result
     * is null. If the JSON parses but a required key is missing or has the wrong type, the model
     * already created is returned with only the fields set before the failing key.
     */
    public static AppUpdate fromJson(String data) {
        AppUpdate model = null;
        try {
            JSONObject result = new JSONObject(data);
            model = new AppUpdate();
            model.setApkLink(result.getString("apk_link"));
            model.setMinVersionCode(result.getInt("min_version_code"));
            model.setMinVersionName(result.getString("min_version_name"));
            model.setLastVersionCode(result.getInt("last_version_code"));
            model.setLastVersionName(result.getString("last_version_name"));
            model.setWhatIsNew(result.getString("whatIsNew"));

            // Both flags are optional, so when a key is absent the field keeps the boolean default
            // false.
            if (result.has("showUpdateFromGooglePlay"))
                model.setShowFromGooglePlay(result.getBoolean("showUpdateFromGooglePlay"));

            if (result.has("auto_download_update"))
                model.setAutoDownload(result.getBoolean("auto_download_update"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    public String getApkLink() {
        return apkLink;
    }

    public void setMinVersionCode(long minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    /**
     * Stores the current lastVersionCode. commit writes synchronously, so isUpdateDismissed sees
     * the value as soon as this returns.
     */
    public void markUpdateDismissed(Context mContext) {
        PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .edit()
                .putLong("UpdateModel:doNotShow", getLastVersionCode())
                .commit();
    }

    public void setApkLink(String apkLink) {
        this.apkLink = apkLink;
    }

    public void setShowFromGooglePlay(boolean showFromGooglePlay) {
        this.showFromGooglePlay = showFromGooglePlay;
    }

    public long getMinVersionCode() {
        return minVersionCode;
    }

    /**
     * The default -1 means no dismissal is stored. Example: after dismissing code 42, a later
     * descriptor with code 43 returns false, so the prompt shows again.
     */
    public boolean isUpdateDismissed(Context mContext) {
        return PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .getLong("UpdateModel:doNotShow", -1) == getLastVersionCode();
    }

    public void setMinVersionName(String minVersionName) {
        this.minVersionName = minVersionName;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public void setLastVersionCode(long lastVersionCode) {
        this.lastVersionCode = lastVersionCode;
    }

    public long getLastVersionCode() {
        return lastVersionCode;
    }

    public void setLastVersionName(String lastVersionName) {
        this.lastVersionName = lastVersionName;
    }

    public String getLastVersionName() {
        return lastVersionName;
    }

    public void setWhatIsNew(String whatIsNew) {
        this.whatIsNew = whatIsNew;
    }

    public String getWhatIsNew() {
        return whatIsNew;
    }

    public boolean isShowFromGooglePlay() {
        return showFromGooglePlay;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }
}
