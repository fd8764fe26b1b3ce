/*
 * Base Application whose onCreate loads font assets into static fields, forces the Persian locale
 * and enables vector resources. It then starts Firebase and crash reporting, the Tapstream and
 * Adjust SDKs, an extra initializer and topic subscriptions, in that order. The locale is set
 * again on every configuration change, so a system language change does not replace it. Only the
 * Firebase and crash-reporting step catches its failures; an exception in any other step stops
 * start-up.
 */
package ir.melnovio.ui;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

import io.fabric.sdk.android.Fabric;
import ir.speedapp.driver.R;

import java.util.Locale;

public class BaseApplication extends Application {

    public static int appFlags;

    public static Typeface iranSans;
    public static Typeface iranSansBold;
    public static Typeface iranSansMedium;
    public static Typeface iconicFont;

    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        loadFonts();

        MultiDex.install(this);

        setLocale("fa");
        // Lets AppCompat inflate vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initFirebase();
        initTapStream();
        initAdjust();
        initCalligrapher();
        initSubscriptions();

    }

    private void initSubscriptions() {
        // Subscribes this install to two Firebase Cloud Messaging topics whose names come from
        // string resources, so messages sent to those topics reach it.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.firebase_topics_all));
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.firebase_topics_bike_or_client));

    }

    private void initCalligrapher() {
        a.a.b.c.a(this);
    }

    private void initAdjust() {

        // the token is split over two string resources
        String adjustToken = getString(R.string.adjust_token_arbil)
                + getString(R.string.adjust_token_zart);

        // The environment is fixed to production, so every build type reports as production.
        String env = AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig appConfig = new AdjustConfig(this, adjustToken, env);
        Adjust.onCreate(appConfig);
    }

    private void initTapStream() {

        String tapStreamAccountName = getString(R.string.tap_stream_adjust_account_name);

        // The key is joined from two string resources around a fixed literal, then passed with the
        // account name to Tapstream.create.
        String tapStreamSectretKey = getString(R.string.tap_stream_barbara)
                + "TAPSTREAM_SECRET"
                + getString(R.string.tap_stream_zotopia);

        Tapstream.create(this, new Config(
                tapStreamAccountName,
                tapStreamSectretKey
        ));
    }

    private void setLocale(String localeName) {
        // Sets both the JVM default locale, which String.format and similar calls read, and the
        // resources configuration, which decides the language of resource lookups.
        Locale myLocale = new Locale(localeName);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private void initFirebase() {
        try {

            analytics = FirebaseAnalytics.getInstance(this);
            // The returned token is discarded; the call is made only for its side effect.
            FirebaseInstanceId.getInstance().getToken();

            // Crash collection is turned on explicitly for both Crashlytics, through Fabric, and
            // Firebase Crash.
            CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build();

            Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build());

            FirebaseCrash.setCrashCollectionEnabled(true);
        }
        catch (Exception e) {
            e.printStackTrace();
            ir.melnovio.util.AppHelper.reportException(
                    new Exception("*** me : SpeedException : on setupFirebase : \n\n" + e.getMessage())
            );
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the Persian locale after every configuration change, such as a rotation or a
        // system language change.
        setLocale("fa");
    }

    /**
     * Fills the base font fields; App's onCreate loads its own set afterwards from the same asset
     * folder.
     */
    private void loadFonts() {
        BaseApplication.iconicFont = Typeface.createFromAsset(this.getAssets(), "fonts/iconic_font.ttf");
        //regular
        BaseApplication.iranSans = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile.ttf");

        BaseApplication.iranSansBold = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile_Bold.ttf");
        BaseApplication.iranSansMedium = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile_Medium.ttf");

    }

}
