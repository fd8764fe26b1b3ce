/*
 * Holds the signed-in driver's profile as one cached instance, backed by JSON in default shared
 * preferences under GLOBAL_BIKE_DATA. getCurrent loads it lazily and falls back to an empty
 * profile. setCurrent replaces it and saves it at once, and clearStorage blanks both the cache and
 * the stored JSON. Getters turn null or "null" text into empty strings and null numbers into 0.
 */
package ir.melnovio.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.util.AppHelper;

import java.util.Locale;

public class DriverProfile {

    private static DriverProfile instance;

    public static void setCurrent(Context context, DriverProfile value) {
        // The cached profile's code replaces any code the incoming profile carried; if the cached
        // profile had none, the placeholder from getInvitationCodeOrDefault is stored instead.
        if (instance != null) {
            instance.getInvitationCodeOrDefault();
            // keep the invitation code of the previous profile
            if (value != null)
                value.setInvitationCode(instance.getInvitationCodeOrDefault());
        }
        instance = value;
        if (instance != null)
            instance.save(context);
    }

    public static DriverProfile getCurrent(Context context) {
        // Empty stored JSON makes Gson return null, so a fresh profile with id 0 is cached, and
        // callers never get null.
        if (instance == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString("GLOBAL_BIKE_DATA", "");
            instance = new Gson().fromJson(json, DriverProfile.class);
        }

        if (instance == null)
            instance = new DriverProfile();
        return instance;
    }


    @SerializedName("id")
    private int id;

    @SerializedName("nmae")
    private String firstName;

    @SerializedName("lastname")
    private String lastName;

    @SerializedName("daramadmoto")
    private Float income;

    @SerializedName("ShebaNumber")
    private String shebaNumber;

    @SerializedName("InsuranceDateEnd")
    private String insuranceDateEnd;

    @SerializedName("rates")
    private Float rates;

    @SerializedName("tell")
    private String tell;

    @SerializedName("image")
    private String image;

    @SerializedName("InvitationCode")
    private String invitationCode;

    @SerializedName("XmppPass")
    private String xmppPass;

    @SerializedName("State")
    private int state;

    public String getInsuranceDateDisplay(Context context) {
        try {
            // Any exception from the formatter yields an empty string instead of propagating.
            return AppHelper.formatStoredDate(context, getInsuranceDateEnd());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setShebaNumber(String shebaNumber) {
        this.shebaNumber = shebaNumber;
    }

    /**
     * State 1 means active; hasAccess also admits state 2.
     */
    public boolean isActive() {
        return getState() == 1;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public String getShebaNumber() {
        if (shebaNumber == null)
            shebaNumber = "";
        return shebaNumber;
    }

    public boolean hasAccess() {
        return getState() == 2 || getState() == 1;
    }

    public int getState() {
        return state;
    }

    public String getRateText() {
        // Formats with one fractional digit using Persian locale symbols, so a rate of 3.46 gives
        // 3.5.
        return String.format(new Locale("fa"), "%.1f", getRates());
    }

    public void clearStorage(Context context) {
        // commit writes synchronously. The cache goes too, so the next getCurrent is logged out.
        instance = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GLOBAL_BIKE_DATA", "").commit();
    }

    public String getXmppPass() {
        // When no password is stored, the phone number is used in its place, and that is "" when
        // tell is null.
        return xmppPass == null ? "" + getTell() : xmppPass;
    }

    public void save(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        // Skips the write when the JSON is unchanged; otherwise commit writes synchronously.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("GLOBAL_BIKE_DATA", "").equals(json))
            return;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GLOBAL_BIKE_DATA", json).commit();
    }

    public String getFirstName() {
        return firstName == null || firstName.equals("null") ? "" : firstName;
    }

    public String getLastName() {
        return lastName == null || lastName.equals("null") ? "" : lastName;
    }

    public String getImageUrl() {
        return ApiRequest.getBaseUrl() + "/" + image;
    }

    public String getTell() {
        if (tell == null)
            tell = "";
        return tell;
    }

    public float getRates() {
        return rates == null ? 0 : rates;
    }

    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getInsuranceDateEnd() {
        return insuranceDateEnd;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return getId();
    }

    public int getIncome() {
        // Drops the fraction, so 1999.9 gives 1999; a missing value gives 0.
        return income == null ? 0 : (int) (float) income;
    }

    public String getInvitationCodeOrDefault() {
        // Null and empty both map to the same placeholder, which setCurrent may then store on a
        // new profile.
        return invitationCode == null || invitationCode.isEmpty() ? "######" : invitationCode;
    }
}
