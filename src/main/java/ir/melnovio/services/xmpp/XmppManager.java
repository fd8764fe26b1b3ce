/*
 * Runs the chat link on Smack's XMPPTCPConnection. Every public action is queued on a single
 * worker thread, so actions run strictly in call order and never overlap. reconnect reuses the
 * credentials that connect stored. openConnection builds the connection, hooks its close events
 * and incoming chats, then connects and logs in, reporting each step through setState. The
 * volatile connection field marks the one live link: onClosed ignores close events from any other
 * connection, and the failure paths clear the field before disconnecting.
 */
package ir.melnovio.services.xmpp;

import ir.melnovio.services.BaseService;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.ui.fragments.BaseFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The service's XMPP link (Smack). Connecting, logging in and sending run one after another on a
 * background thread; chat messages are handed to the service's listener on the main thread.
 */
public class XmppManager extends ConnectionBase {

    /**
     * The same array object as knownNumbers, so both names read the same entries.
     */
    public static final String[] knownSuffixes = knownNumbers;

    private final BaseService service;
    private final ChatMessageListener messageListener;
    /**
     * A single thread, so queued tasks never run at the same time and user and password are only
     * touched on it. The daemon flag keeps the thread from holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "xmpp");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Volatile because isConnected reads it from outside the worker thread, and onClosed writes it
     * from the connection's listener.
     */
    private volatile XMPPTCPConnection connection;
    private String user;
    private String password;

    public XmppManager(BaseService service, ChatMessageListener messageListener) {
        super(service);
        this.service = service;
        this.messageListener = messageListener;
    }

    /**
     * Called from the screen's onViewCreated: it then gets the state and service callbacks.
     */
    public static void register(BaseFragment fragment) {
        // The contains check stops a screen from being added twice, so it gets each callback once.
        if (!screens.contains(fragment))
            screens.add(fragment);
    }

    /**
     * Called from the screen's onStop: the screen leaves the listeners.
     */
    public static void unregister(BaseFragment fragment) {
        screens.remove(fragment);
    }

    public NotificationHelper getNotificationHelper() {
        return service.getNotificationHelper();
    }

    public boolean isConnected() {
        XMPPTCPConnection current = connection;
        return current != null && current.isConnected();
    }

    public void connect(final String user, final String password) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The credentials are stored before the connected check, so they replace the old
                // ones for a later reconnect even when the link is already up and no new login
                // happens.
                XmppManager.this.user = user;
                XmppManager.this.password = password;
                if (isConnected())
                    return;
                openConnection();
            }
        });
    }

    public void reconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The old link is closed first; openConnection then logs in again with the
                // credentials from the last connect. With no stored user, the link stays closed.
                closeConnection();
                if (user != null)
                    openConnection();
            }
        });
    }

    public void disconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
            }
        });
    }

    @Override
    public void sendMessage(final String body, final String username) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, so a change from another thread cannot clear it between
                // the check and the use. With no connection, the message is dropped.
                XMPPTCPConnection current = connection;
                if (current == null)
                    return;
                try {
                    // The recipient is the user name joined to the connection's service domain
                    // with "@"; for example, "42" on domain "localhost" gives 42@localhost. Any
                    // failure, including a malformed address, is printed and the message is lost.
                    Message message = new Message(JidCreate.entityBareFrom(username + "@" + current.getXMPPServiceDomain()), Message.Type.chat);
                    message.setBody(body);
                    current.sendStanza(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openConnection() {
        setState(State.CONNECTING);
        XMPPTCPConnection newConnection;
        try {
            // Removes PLAIN from Smack's mechanism blacklist so the login can use it.
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            // Domain, host and port come from JVM system properties, falling back to localhost and
            // 5222. A non-numeric port makes parseInt throw, which the catch turns into
            // DISCONNECTED.
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(System.getProperty("xmpp.service", "localhost"))
                    .setHost(System.getProperty("xmpp.host", "localhost"))
                    .setPort(Integer.parseInt(System.getProperty("xmpp.port", "5222")))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setUsernameAndPassword(user, password)
                    .setResource("android")
                    .build();
            newConnection = new XMPPTCPConnection(config);
        } catch (Exception e) {
            e.printStackTrace();
            setState(State.DISCONNECTED);
            return;
        }
        // Final copy captured by the listeners, so that onClosed can tell this connection apart
        // from a newer one.
        final XMPPTCPConnection opened = newConnection;
        opened.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                onClosed(opened);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                onClosed(opened);
            }
        });
        // Every chat, whether opened here or by the peer, gets a listener that posts each message
        // to the main thread before calling the service's listener.
        ChatManager.getInstanceFor(opened).addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new ChatMessageListener() {
                    @Override
                    public void processMessage(final Chat chat, final Message message) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                messageListener.processMessage(chat, message);
                            }
                        });
                    }
                });
            }
        });
        // Published before connect(), so a close event during the attempt passes the check in
        // onClosed.
        connection = opened;

        try {
            opened.connect();
            // CONNECTED is reported after the socket is up but before login, so on success
            // listeners see both CONNECTED and AUTHENTICATED.
            setState(State.CONNECTED);
            opened.login();
        } catch (SASLErrorException e) {
            e.printStackTrace();
            // Closed quietly: the state stays NOT_AUTHORIZED.
            connection = null;
            opened.disconnect();
            setState(State.NOT_AUTHORIZED);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // As in the branch above, the field is cleared before disconnect, so the resulting
            // close event is ignored by onClosed and the state is reported only once.
            connection = null;
            opened.disconnect();
            setState(State.DISCONNECTED);
            return;
        }
        setState(State.AUTHENTICATED);
    }

    /**
     * With a live connection, the state change comes from its close event through onClosed. With
     * none, DISCONNECTED is reported here unless it is already the state, so listeners are not
     * told twice.
     */
    private void closeConnection() {
        XMPPTCPConnection current = connection;
        if (current != null)
            current.disconnect();
        else if (getState() != State.DISCONNECTED)
            setState(State.DISCONNECTED);
    }

    private void onClosed(XMPPTCPConnection closed) {
        // Ignores events from a connection that has already been replaced or cleared.
        if (closed != connection)
            return;
        connection = null;
        setState(State.DISCONNECTED);
    }
}
