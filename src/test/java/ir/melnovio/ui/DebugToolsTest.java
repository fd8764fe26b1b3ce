/*
 * Checks that a message typed in the chat dialog, reached from the debug screen, arrives at the
 * test server's XMPP log. Real services are bound here, unlike the other tests. The test moves
 * from the main screen to the state bar, then the debug fragment, then its XMPP test button and
 * finally the ChatDialog. It waits at each step because the views, the service and the XMPP login
 * all appear asynchronously.
 */
package ir.melnovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.dialogs.ChatDialog;
import ir.melnovio.ui.fragments.DebugFragment;
import ir.speedapp.driver.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DebugToolsTest extends AppTestBase {

    @Before
    public void phone() {
        // Both location permissions are granted first, before bindRealServices binds anything.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindRealServices();
    }

    @SuppressWarnings("unchecked")
    private boolean xmppReceived(String body) {
        // Scans the server's "xmpp" log, where each entry is a map and direction "in" marks a
        // message the server received. The body must match exactly, so an entry with no body never
        // matches. An empty log gives false.
        for (Object m : (List<Object>) server.state().get("xmpp")) {
            Map<String, Object> e = (Map<String, Object>) m;
            if ("in".equals(e.get("direction")) && body.equals(e.get("body"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chatTestMessageReachesTheXmppServer() {
        loginAs(6);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the profile tab and the service", () -> main.findViewById(R.id.stateBarLayout) != null
                && main.getSpeedService() != null);
        main.findViewById(R.id.stateBarLayout).performClick();
        waitUntil("the debug screen", () -> findFragment(main, DebugFragment.class) != null
                && findFragment(main, DebugFragment.class).getView() != null);

        findFragment(main, DebugFragment.class).getView().findViewById(R.id.xmppTestButton).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof ChatDialog);
        // The button's text reports the connection status, so the test waits for AUTHENTICATED
        // before filling in the fields.
        waitUntil("the XMPP login", () -> "AUTHENTICATED".equals(((TextView) chat.findViewById(R.id.btnXmpp)).getText().toString()));
        ((EditText) chat.findViewById(R.id.etUsername)).setText("6");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("hello from the road");
        // a long press on "send from server" only shows the hidden tools
        longPress(chat.findViewById(R.id.btnSendXmppFromServer));
        // Lets a second of simulated time pass, so any request the long press fired would have
        // reached the server before the next check.
        runFor(1000);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.hiddenLayout).getVisibility());
        // Confirms the long press sent nothing: no entry in the server's "messages" list contains
        // the typed text.
        assertTrue(((List<?>) server.state().get("messages")).stream().noneMatch(m -> m.toString().contains("hello from the road")));
        ((EditText) chat.findViewById(R.id.etUsername)).setText("test");
        // The recipient is switched to "test" before the real send. The wait then looks for the
        // body among incoming XMPP entries.
        chat.findViewById(R.id.btnSend).performClick();
        waitUntil("the message at the replacement's XMPP account", () -> xmppReceived("hello from the road"));
    }
}
