// Part of the replacement of the app's servers for local runs and tests (stubs/server/).
// A minimal XMPP client (plain TCP, SASL PLAIN, no TLS) that the replacement uses to log in to
// the local prosody as its own account, send the app's <msgType>/<msg> chat messages and read
// the chat messages the app sends back. Also registers accounts in-band (XEP-0077).
package stubs.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Xmpp {
    /** Called on the reader thread for each incoming message stanza. */
    public interface Listener {
        void onMessage(String from, String body, Element message);
    }

    private final String host, service, user, password;
    private final int port;
    private final Listener listener;
    private final AtomicInteger ids = new AtomicInteger();
    private Socket socket;
    private Reader in;
    private OutputStream out;
    private volatile boolean closed;

    public Xmpp(String host, int port, String service, String user, String password, Listener listener) {
        this.host = host;
        this.port = port;
        this.service = service;
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    public String jid() {
        return user + "@" + service;
    }

    /** Creates the account in-band; true when created or already present with this password. */
    public static boolean register(String host, int port, String service, String user, String password) throws IOException {
        Xmpp x = new Xmpp(host, port, service, user, password, null);
        try {
            x.open();
            x.send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + esc(user)
                    + "</username><password>" + esc(password) + "</password></query></iq>");
            Element r = x.next();
            if ("result".equals(r.getAttribute("type"))) return true;
            if (!x.toString(r).contains("conflict")) throw new IOException("registration of " + user + " refused: " + x.toString(r));
            // the account exists: check that the password is the one given
            String auth = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
            x.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + auth + "</auth>");
            if ("success".equals(x.next().getTagName())) return true;
            System.err.println("stub xmpp: account " + user + " exists with another password; start prosody with a fresh data dir");
            return false;
        } finally {
            x.closeSocket();
        }
    }

    /** Logs in and starts the reader thread. */
    public synchronized void connect() throws IOException {
        closed = false;
        Element features = open();
        // Only SASL PLAIN over the plain socket is tried; a full XMPP client would first negotiate
        // STARTTLS and could choose other mechanisms such as SCRAM, but here any offer without
        // PLAIN ends the login.
        if (!toString(features).contains("PLAIN")) throw new IOException("PLAIN not offered: " + toString(features));
        String auth = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + auth + "</auth>");
        Element r = next();
        if (!"success".equals(r.getTagName())) throw new IOException("login of " + user + " failed: " + toString(r));
        header();
        next(); // features after the restart
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>stub-" + Long.toHexString(System.nanoTime()) + "</resource></bind></iq>");
        r = next();
        if (!"result".equals(r.getAttribute("type"))) throw new IOException("bind failed: " + toString(r));
        // Unlike a full client, this one never waits for the session reply; the reply arrives
        // later on the reader thread, which drops it because it is a result and not a get.
        send("<iq type='set' id='sess'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        send("<presence><priority>1</priority></presence>");
        socket.setSoTimeout(0);
        final Socket mine = socket;
        Thread t = new Thread(() -> readLoop(mine), "xmpp-" + user);
        t.setDaemon(true);
        t.start();
    }

    private void readLoop(Socket mine) {
        try {
            while (!closed && mine == socket) {
                Element e = next();
                if ("message".equals(e.getTagName()) && listener != null) {
                    listener.onMessage(e.getAttribute("from"), text(e, "body"), e);
                } else if ("iq".equals(e.getTagName()) && "get".equals(e.getAttribute("type"))) {
                    // Every iq of type get gets an empty result whatever it asks for, where a full
                    // client answers according to the query's namespace or with an error for ones
                    // it does not support.
                    send("<iq type='result' id='" + esc(e.getAttribute("id")) + "' to='" + esc(e.getAttribute("from")) + "'/>");
                }
            }
        } catch (Exception ex) {
            if (!closed) System.err.println("stub xmpp " + user + ": connection ended: " + ex);
            synchronized (this) {
                if (mine == socket) closeSocket();
            }
        }
    }

    /** Sends a chat message with the app's <msgType> and <msg> children; reconnects once if needed. */
    public synchronized void sendChat(String toJid, String body, String msgType, String msg) throws IOException {
        String stanza = "<message type='chat' to='" + esc(toJid) + "' id='stub" + ids.incrementAndGet() + "'>"
                + "<body>" + esc(body) + "</body>"
                + (msgType == null ? "" : "<msgType>" + esc(msgType) + "</msgType><msg>" + esc(msg) + "</msg>")
                + "</message>";
        try {
            if (socket == null || socket.isClosed()) connect();
            send(stanza);
        } catch (IOException first) {
            closeSocket();
            connect();
            send(stanza);
        }
    }

    public synchronized void close() {
        closed = true;
        try {
            if (out != null) send("</stream:stream>");
        } catch (IOException ignored) {
        }
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    private Element open() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setSoTimeout(10000);
        in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        out = socket.getOutputStream();
        header();
        return next();
    }

    private void header() throws IOException {
        send("<?xml version='1.0'?><stream:stream to='" + esc(service) + "' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        // read up to and including the server's <stream:stream ...> start tag
        while (true) {
            String tag = tag();
            if (tag.startsWith("<stream:stream")) return;
        }
    }

    private synchronized void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String tag() throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != '<') if (c < 0) throw new IOException("stream closed");
        b.append('<');
        char quote = 0;
        while (true) {
            c = in.read();
            if (c < 0) throw new IOException("stream closed");
            b.append((char) c);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = (char) c;
            } else if (c == '>') {
                return b.toString();
            }
        }
    }

    /** Reads one top-level element of the stream. */
    private Element next() throws IOException {
        StringBuilder b = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = in.read();
            if (c < 0) throw new IOException("stream closed");
            if (c != '<') {
                if (depth > 0) b.append((char) c);
                continue;
            }
            StringBuilder t = new StringBuilder("<");
            char quote = 0;
            while (true) {
                int d = in.read();
                if (d < 0) throw new IOException("stream closed");
                t.append((char) d);
                if (quote != 0) { if (d == quote) quote = 0; }
                else if (d == '\'' || d == '"') quote = (char) d;
                else if (d == '>') break;
            }
            String tag = t.toString();
            if (tag.startsWith("<?")) continue;
            if (tag.startsWith("</stream:stream")) throw new IOException("stream closed by server");
            b.append(tag);
            if (tag.startsWith("</")) depth--;
            else if (!tag.endsWith("/>")) depth++;
            if (depth == 0) return parse(b.toString());
        }
    }

    private Element parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("bad stanza: " + xml, e);
        }
    }

    static String text(Element e, String child) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(child)) return n.getTextContent();
        return null;
    }

    private String toString(Element e) {
        StringBuilder b = new StringBuilder("<" + e.getTagName() + ">");
        b.append(e.getTextContent());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) b.append(" ").append(toString((Element) n));
        return b.toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
