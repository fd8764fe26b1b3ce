/*
 * Keeps the current connection State and a static, process-wide list of registered screens, and
 * turns each state change into listener calls. setState stores the new state at once in a volatile
 * field, so getState sees it from any thread. It then posts a task that calls the owning
 * StateListener first and every registered screen after it. Subclasses provide the actual link and
 * call setState as the link moves through its states.
 */
package ir.melnovio.services.xmpp;

import android.os.Handler;
import android.os.Looper;

import ir.melnovio.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection state of the chat link and the screens that follow it. The state changes on the
 * connection's own thread; listeners are always called on the main thread.
 */
public abstract class ConnectionBase {

    /**
     * Phone suffixes of test accounts (no new-order sound, no mock-location check).
     */
    public static final String[] knownNumbers = {};

    /**
     * The order of a normal login as XmppManager reports it: DISCONNECTED, CONNECTING, CONNECTED,
     * AUTHENTICATED. NOT_AUTHORIZED ends a refused login.
     */
    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        AUTHENTICATED,
        NOT_AUTHORIZED
    }

    public interface StateListener {
        /** A connection attempt started. */
        void onConnecting();

        void onConnected();

        void onAuthenticated();

        /** The server refused the user or password. */
        void onNotAuthorized();

        void onDisconnected();

        /** Always false here: the link is plain (no TLS). Called when the link goes down. */
        void onEncryptionChanged(boolean encrypted);

        /** The screen's reload (BaseFragment runs it on pull-to-refresh); the link does not call it. */
        void onRefreshStarted();
    }

    /** Screens registered by XmppManager.register, removed again when they stop. */
    protected static final List<BaseFragment> screens = new CopyOnWriteArrayList<>();

    /**
     * Always notified first, before any screen.
     */
    private final StateListener owner;
    /**
     * Bound to the main looper, so every posted task runs on the UI thread whichever thread calls
     * setState.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISCONNECTED;

    protected ConnectionBase(StateListener owner) {
        this.owner = owner;
    }

    public static List<BaseFragment> getScreens() {
        // A read-only view; only register and unregister in XmppManager change the list.
        return Collections.unmodifiableList(screens);
    }

    public State getState() {
        return state;
    }

    public abstract void sendMessage(String body, String username);

    protected void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void setState(final State newState) {
        state = newState;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Copied when the task runs, so screens that register or leave while the callbacks
                // are running are not called for this change.
                List<StateListener> listeners = new ArrayList<StateListener>();
                listeners.add(owner);
                listeners.addAll(screens);
                for (StateListener listener : listeners) {
                    // newState was captured when the task was posted, so each task makes the
                    // callback for its own change even if state has moved on by the time it runs.
                    switch (newState) {
                        case CONNECTING:
                            listener.onConnecting();
                            break;
                        case CONNECTED:
                            listener.onConnected();
                            break;
                        case AUTHENTICATED:
                            listener.onAuthenticated();
                            break;
                        case NOT_AUTHORIZED:
                            listener.onNotAuthorized();
                            break;
                        // DISCONNECTED is the only state that makes two calls: onDisconnected
                        // first, then onEncryptionChanged(false).
                        case DISCONNECTED:
                            listener.onDisconnected();
                            listener.onEncryptionChanged(false);
                            break;
                    }
                }
            }
        });
    }
}
