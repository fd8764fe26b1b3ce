// Stand-in for the default-font set-up of a font-injection library ("calligrapher"), which the
// app calls under its shrunk name a.a.b.c.a(Application) in BaseApplication.initCalligrapher().
// No served library has that name. It does nothing: the app sets its typefaces on its views
// itself (ir.melnovio.util.AppHelper.applyTypeface).
package a.a.b;

import android.app.Application;

public class c {

    public static void a(Application application) {
    }
}
