/*
 * Keeps the signed-in user's id and phone number as one process-wide instance, backed by JSON in
 * the default shared preferences. getInstance loads it once and falls back to an empty session.
 * saveSession swaps the instance and writes only when the JSON differs, and clearSession blanks
 * both.
 */
package ir.melnovio.model2;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Session {

    private static Session instance;
    @SerializedName("id")
    private int id ;
    @SerializedName("phoneNumber")
    private String phoneNumber ;


    public static Session getInstance(final Context context) {
        if (instance == null) {
            final String json = PreferenceManager.getDefaultSharedPreferences(context).getString("awdiuawd8i", "");
            // With nothing stored, the empty default makes Gson return null. The check below then
            // supplies a blank Session whose id of 0 counts as logged out.
            instance = new Gson().fromJson(json, Session.class);
        }

        if (instance == null) {
            instance = new Session();
        }

        return instance;
    }

    public static void saveSession(final Context context, final Session session) {
        final String newJson = new Gson().toJson(session);
        final String oldJson = PreferenceManager.getDefaultSharedPreferences(context).getString("awdiuawd8i", "");

        Session.instance = session;

        // Skipping an identical write avoids a needless synchronous commit, while the in-memory
        // instance has already been replaced.
        if (oldJson.equals(newJson))
            return;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("awdiuawd8i", newJson).commit();

    }

    public boolean isLoggedIn() {
        return getId() > 0;
    }

    public int getId() {
        return id;
    }

    /**
     * Clears the shared static instance, not just this object, so the next getInstance reads the
     * blanked preference and starts empty.
     */
    public void clearSession(Context context) {
        instance = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("awdiuawd8i", "").commit();
    }

    public String getPhoneNumber() {
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        return phoneNumber;
    }
}
