/*
 * Abstract Android Service that owns three lazily created helpers (the XMPP manager, notifications
 * and the update checker) and passes network events on to the screens that XmppManager keeps
 * registered. Outside code reaches it only through the static helpers, which always address
 * SpeedService with an explicit Intent, either to start it with an action or to bind to it.
 * Network changes arrive as start commands with a boolean extra and go to every registered screen.
 * XMPP state changes arrive here as the owner StateListener, where every callback is an empty
 * hook. Incoming chat messages are routed to the abstract onChatMessage.
 */
package ir.melnovio.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import ir.melnovio.model.OrderRequest;
import ir.melnovio.services.xmpp.ConnectionBase;
import ir.melnovio.services.xmpp.XmppManager;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.ui.fragments.BaseFragment;
import ir.melnovio.util.BikeUpdateChecker;
import ir.melnovio.util.UpdateChecker;

import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * Base of SpeedService: the static start, stop and bind helpers, the XMPP link and the screens
 * that listen to the service.
 */
public abstract class BaseService extends Service implements ServiceLifecycleListener, ConnectionBase.StateListener {

    /**
     * Created on the first getXmppManager call and kept for the service's lifetime. Every
     * connection method goes through that getter, so none of them sees null.
     */
    private XmppManager xmppManager;
    private NotificationHelper notificationHelper;
    private UpdateChecker updateChecker;

    /**
     * Lets a caller add extras to the start Intent before it is sent.
     */
    public interface IntentConfigurer {
        void configure(Intent intent);
    }

    public interface ServiceListener {
        void onMessageReceived(String from, String body);

        void onOrderCancelledBy(int cancelledBy, int orderId);

        void onNewOrder(int orderId);

        void onOrderClosed(int orderId);

        void onItemsLoaded(List<OrderRequest> orders);
    }

    /**
     * Callback that forEachListener runs once for each registered screen.
     */
    public interface ListenerVisitor {
        void accept(ServiceListener listener);
    }

    public static void startServiceWithAction(Context context, String action) {
        startServiceWithConfig(context, action, null);
    }

    /**
     * With a null configurer the Intent carries only the action. The service receives it in
     * onStartCommand.
     */
    public static void startServiceWithConfig(Context context, String action, IntentConfigurer configurer) {
        Intent intent = new Intent(context, SpeedService.class);
        intent.setAction(action);
        if (configurer != null)
            configurer.configure(intent);
        context.startService(intent);
    }

    /**
     * The service stops itself when it gets the stop action.
     */
    public static void stopService(Context context, String action) {
        // Sent as an ordinary start command, so the service is created first if it was not
        // running.
        startServiceWithAction(context, action);
    }

    /**
     * An activity binds itself (and unbinds itself later); a receiver context cannot bind, so any
     * other context binds through the application.
     */
    public static void bind(Context context, ServiceConnection connection) {
        Context binder = context instanceof Activity ? context : context.getApplicationContext();
        // BIND_AUTO_CREATE creates the service when it is not running, so binding works before any
        // start call.
        binder.bindService(new Intent(context, SpeedService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public XmppManager getXmppManager() {
        if (xmppManager == null) {
            // The listener forwards each chat message to onChatMessage. XmppManager has already
            // posted it to the main thread before calling it.
            xmppManager = new XmppManager(this, new ChatMessageListener() {
                @Override
                public void processMessage(Chat chat, Message message) {
                    onChatMessage(chat, message);
                }
            });
        }
        return xmppManager;
    }

    /**
     * The same object as getXmppManager, typed as the base class.
     */
    public ConnectionBase getChatConnection() {
        return getXmppManager();
    }

    public ConnectionBase.State getConnectionState() {
        return getXmppManager().getState();
    }

    public NotificationHelper getNotificationHelper() {
        if (notificationHelper == null)
            notificationHelper = new NotificationHelper(this);
        return notificationHelper;
    }

    public void setUpdateListener(UpdateChecker.UpdateListener listener) {
        getUpdateChecker().setListener(listener);
    }

    public UpdateChecker getUpdateChecker() {
        if (updateChecker == null)
            updateChecker = new BikeUpdateChecker(this);
        return updateChecker;
    }

    /**
     * Returns null instead of throwing for text that is not an int. This includes null text, for
     * which parseInt throws NumberFormatException.
     */
    public Integer parseIntOrNull(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void forEachListener(ListenerVisitor visitor) {
        // Each registered BaseFragment is handed over as a ServiceListener. The loop walks the
        // unmodifiable view of a copy-on-write list, so a screen registering or leaving during the
        // loop does not disturb it.
        for (BaseFragment screen : XmppManager.getScreens()) {
            visitor.accept(screen);
        }
    }

    /**
     * Logs in as user on the XMPP service; the result arrives through the StateListener calls.
     */
    public void connectAccount(String user, String password) {
        getXmppManager().connect(user, password);
    }

    /**
     * Runs on the main thread for each incoming chat message.
     */
    protected abstract void onChatMessage(Chat chat, Message message);

    public abstract void sendChatMessage(String body, String username);

    /**
     * Connects when the link is down; the subclass knows the account.
     */
    public void onStart() {
    }

    public void disconnect() {
        getXmppManager().disconnect();
    }

    public void reconnect() {
        getXmppManager().reconnect();
    }

    /**
     * Alarm tick: logs in again when the link has dropped.
     */
    public void scheduleReconnect() {
        // onStart is empty here, so this tick does something only when a subclass overrides
        // onStart.
        if (!getXmppManager().isConnected())
            onStart();
    }

    /**
     * The network extra from NetworkChangeReceiver: false = network lost (onNetworkLost), true =
     * network back (onNetworkAvailable).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // hasExtra is checked first, so a start command without the key (for example one from
        // startServiceWithAction) leaves the network state alone. A null intent arrives when the
        // system restarts this sticky service.
        if (intent != null && intent.hasExtra("awidow3r3noiauiowiIoldfm")) {
            if (intent.getBooleanExtra("awidow3r3noiauiowiIoldfm", false))
                onNetworkAvailable();
            else
                onNetworkLost();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null check above is needed.
        return START_STICKY;
    }

    @Override
    public void onNetworkLost() {
        // Only the registered screens are told; the XMPP link is not touched here.
        for (BaseFragment screen : XmppManager.getScreens()) {
            screen.onNetworkLost();
        }
    }

    @Override
    public void onNetworkAvailable() {
        for (BaseFragment screen : XmppManager.getScreens()) {
            screen.onNetworkAvailable();
        }
    }

    /**
     * State callbacks from ConnectionBase.setState arrive here on the main thread. All of them are
     * empty hooks that subclasses can override.
     */
    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onAuthenticated() {
    }

    @Override
    public void onNotAuthorized() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onEncryptionChanged(boolean encrypted) {
    }

    @Override
    public void onRefreshStarted() {
    }
}
