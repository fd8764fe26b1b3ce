/*
 * Application class whose start-up runs in two stages. attachBaseContext installs MultiDex, then
 * onCreate lets the base class finish its own start-up before loading more font files from the
 * assets folder. The fonts go into static Typeface fields that other code reads by class name, and
 * those fields stay null until onCreate has run.
 */
package ir.melnovio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;

public class App extends BaseApplication {
    public static Typeface iranSansRegular;
    public static Typeface iranSansLight;
    public static Typeface iranSansPlaque;
    public static Typeface iranSansAlt3;
    public static Typeface iranSansBold2;
    public static Typeface iconicFont2;
    public static Typeface flaticonFont;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so multidex class loading is in place before any of the start-up
        // work in onCreate begins.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // The base class's locale, font, analytics and messaging setup all finish before this
        // class's own fonts load.
        super.onCreate();
        loadFonts();
    }

    /**
     * Typeface.createFromAsset throws if an asset is missing, which aborts app start. The light,
     * plaque and Alt3 fields each hold a separate Typeface read from the regular file.
     */
    private void loadFonts() {
        App.iconicFont2 = Typeface.createFromAsset(this.getAssets(), "fonts/iconic_font.ttf");
        App.iranSansRegular = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile.ttf");
        App.iranSansBold2 = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile_Bold.ttf");
        App.iranSansLight = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile.ttf");
        App.iranSansPlaque = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile.ttf");
        App.iranSansAlt3 = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile.ttf");
        App.flaticonFont = Typeface.createFromAsset(this.getAssets(), "fonts/Flaticon.ttf");
    }

}
