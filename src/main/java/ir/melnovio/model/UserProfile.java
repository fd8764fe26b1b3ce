/*
 * Keeps the user's id, phone number and invitation code as one Gson JSON string under the
 * GLOBAL_USER_DATA preference key. loadFromPreferences reads that string back into a profile, and
 * saveToPreferences writes the profile out again.
 */
package ir.melnovio.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class UserProfile {
    @SerializedName("userId")
    private String userId;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("invitationCode")
    private String invitationCode;

    public static UserProfile loadFromPreferences(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String data = preference.getString("GLOBAL_USER_DATA", "");
        // Gson returns null for the empty default, so when nothing is stored the caller gets a
        // profile with all fields null.
        UserProfile userProfile = new Gson().fromJson(data, UserProfile.class);

        if (userProfile == null) {
            userProfile = new UserProfile();
        }

        return userProfile;
    }

    public String getUserId() {
        return userId;
    }

    public void saveToPreferences(Context context) {
        String data = new Gson().toJson(this);
        String prevData = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("GLOBAL_USER_DATA", "");
        // Skips the synchronous commit when the stored JSON already matches.
        if (prevData.equals(data)) return;

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("GLOBAL_USER_DATA", data).commit();
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public String getPhoneNumber() {
        // Null, or "null" in any letter case, becomes "" and is stored back in the field, so a
        // later save writes the empty string.
        if (phoneNumber == null || "null".equals(phoneNumber.toLowerCase())) {
            phoneNumber = "";
        }
        return phoneNumber;
    }
}
