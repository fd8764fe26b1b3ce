/*
 * Sends one DNS query to one server, first over UDP and then over TCP if the UDP attempt throws or
 * its reply has the truncated flag set. Each transport opens its own socket, applies the inherited
 * timeout, sends the message and parses the answer. It rejects a reply whose id differs from the
 * query's and closes its socket in a finally block. query chooses between the two results and
 * decides which failure, if any, reaches the caller.
 */
package de.measite.minidns.source;

import de.measite.minidns.DNSMessage;
import de.measite.minidns.MiniDNSException;
import de.measite.minidns.util.ExceptionUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpTcpResolver extends DNSDataSource {
    protected final static java.util.logging.Logger logger = Logger.getLogger(UdpTcpResolver.class.getName());

    @Override
    public DNSMessage query(DNSMessage query, InetAddress address, int port) throws IOException {
        // Holds the UDP failure first and the TCP failure second; exceptions.get(0) below relies
        // on that order.
        List<IOException> exceptions = new ArrayList<IOException>(2);
        DNSMessage reply;
        try {
            reply = queryUdp(query, address, port);
        } catch (IOException e) {
            exceptions.add(e);
            reply = null;
        }
        // If TCP also fails, both exceptions are logged. The caller gets the truncated UDP reply,
        // or the TCP exception when UDP threw too.
        if (reply == null || reply.truncated) {
            assert reply == null || reply.truncated || exceptions.size() == 1;
            // The message gives the reason for the fallback: the truncation when a reply arrived,
            // otherwise the UDP exception itself.
            logger.log(Level.FINE, "Fallback to TCP because {0}", new Object[]{reply != null
                    ? "response is truncated"
                    : exceptions.get(0)});
            try {
                reply = queryTcp(query, address, port);
            } catch (IOException e) {
                exceptions.add(e);
                ExceptionUtil.logExceptions(exceptions);
                // fall back to the truncated UDP reply, if there is one
                if (reply == null) throw e;
            }
        }
        return reply;
    }

    protected DNSMessage queryUdp(DNSMessage query, InetAddress address, int port) throws IOException {
        DatagramPacket dp = query.asDatagram(address, port);

        // The receive buffer is sized by the inherited udpPayloadSize, so a longer datagram
        // delivers only that many bytes.
        byte[] buf = new byte[udpPayloadSize];
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            // The timeout is set before send, so receive cannot block beyond it; its expiry
            // arrives as an IOException, which query answers by trying TCP.
            ds.setSoTimeout(timeout);
            ds.send(dp);
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            ds.receive(in);

            DNSMessage reply = new DNSMessage(in.getData());
            // A reply that does not match the query's id is never returned.
            if (reply.id != query.id) {
                throw new MiniDNSException.IdMismatch(query, reply);
            }

            return reply;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }


    protected DNSMessage queryTcp(DNSMessage query, InetAddress address, int port) throws IOException {

        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(address, port), timeout);
            s.setSoTimeout(timeout);

            DataOutputStream dos = new DataOutputStream(s.getOutputStream());
            query.writeTo(dos);
            dos.flush();

            DataInputStream dis = new DataInputStream(s.getInputStream());
            // Over TCP each DNS message is preceded by a two-byte unsigned length, so len lies
            // between 0 and 65535.
            int len = dis.readUnsignedShort();


            byte[] buf = new byte[len];
            int total = 0;
            // read may return fewer bytes than requested, so the loop runs until len bytes are in.
            // For example, 300 bytes arriving as 200 and then 100 take two passes. A negative
            // return means the stream ended early.
            while (total < len) {
                int read = dis.read(buf, total, len - total);
                if (read < 0) {
                    throw new EOFException();
                }
                total += read;
            }

            DNSMessage reply = new DNSMessage(buf);
            if (reply.id != query.id) {
                throw new MiniDNSException.IdMismatch(query, reply);
            }

            return reply;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }
}
