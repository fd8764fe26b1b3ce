/*
 * Tests UdpTcpResolver against servers running in the test itself on loopback. The message helper
 * builds a raw DNS query or reply with a chosen id and header flags, and udpServer answers one
 * datagram with a reply that reuses the query's id. The tests check three cases: a plain UDP
 * answer is returned, a reply with the TC flag makes the resolver ask again over TCP on the same
 * port number, and a port that never answers ends in an IOException.
 */
package de.measite.minidns.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.measite.minidns.DNSMessage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class UdpTcpResolverTest {

    /** A DNS message for example.org A with the given id and header flags. */
    private static byte[] message(int id, int flags) {
        // The question name in DNS wire form: each label follows its length byte (7 for example, 3
        // for org), and a zero byte ends the name.
        byte[] name = {7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'o', 'r', 'g', 0};
        // A 12-byte header, the 13-byte name, then 2 bytes of type and 2 of class, giving 29
        // bytes; the answer and other counts stay zero.
        byte[] m = new byte[12 + name.length + 4];
        // Id and flags are written big-endian, so id 0x1234 becomes bytes 0x12, 0x34, and byte 5
        // is the low byte of the question count.
        m[0] = (byte) (id >> 8);
        m[1] = (byte) id;
        m[2] = (byte) (flags >> 8);
        m[3] = (byte) flags;
        m[5] = 1; // one question
        System.arraycopy(name, 0, m, 12, name.length);
        m[12 + name.length + 1] = 1; // type A
        m[12 + name.length + 3] = 1; // class IN
        return m;
    }

    /** Answers one UDP query with a reply of the query's id and the given flags. */
    private static Thread udpServer(DatagramSocket socket, int flags) {
        Thread t = new Thread(() -> {
            try {
                // 512 bytes is the classic size limit for DNS over UDP, ample for the 29-byte
                // query.
                byte[] buf = new byte[512];
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                // The id is read unsigned from the first two bytes; the 0xff masks stop a byte
                // such as 0xAB from sign-extending.
                int id = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
                byte[] reply = message(id, flags);
                // The reply goes back to the address and port the query came from.
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        t.start();
        return t;
    }

    @Test
    public void udpReplyIsReturned() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // 0x8180 marks a response with recursion desired and available and no TC bit; the
            // query's 0x0100 asks only for recursion.
            udpServer(server, 0x8180);
            DNSMessage reply = new UdpTcpResolver().query(new DNSMessage(message(0x1234, 0x0100)),
                    InetAddress.getLoopbackAddress(), server.getLocalPort());
            assertEquals(0x1234, reply.id);
            assertFalse(reply.truncated);
        }
    }

    @Test
    public void truncatedUdpReplyFallsBackToTcp() throws Exception {
        // The TCP listener takes a free port first and the UDP socket binds the same number,
        // because the resolver is given a single port for both the UDP query and the TCP retry.
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress())) {
            // 0x8380 is 0x8180 plus 0x0200, the TC bit.
            udpServer(udp, 0x8380); // TC set
            Thread tcpServer = new Thread(() -> {
                try (Socket s = tcp.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // DNS over TCP puts a two-byte length before each message; it is read
                    // unsigned, then exactly that many bytes follow.
                    byte[] query = new byte[in.readUnsignedShort()];
                    in.readFully(query);
                    int id = ((query[0] & 0xff) << 8) | (query[1] & 0xff);
                    byte[] reply = message(id, 0x8180);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The reply carries the same two-byte length prefix.
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            tcpServer.start();
            DNSMessage reply = new UdpTcpResolver().query(new DNSMessage(message(0x4321, 0x0100)),
                    InetAddress.getLoopbackAddress(), tcp.getLocalPort());
            // Only the TCP server sends a reply without TC, so a matching id with truncated false
            // shows the resolver took the TCP answer.
            assertEquals(0x4321, reply.id);
            assertFalse(reply.truncated);
            // Waiting up to 2 seconds and then requiring the thread to be dead shows the server is
            // no longer blocked in accept or read.
            tcpServer.join(2000);
            assertTrue(!tcpServer.isAlive());
        }
    }

    @Test(expected = java.io.IOException.class)
    public void noAnswerOverUdpOrTcpThrows() throws Exception {
        // a UDP socket that never answers, and no TCP listener on its port
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            UdpTcpResolver resolver = new UdpTcpResolver();
            // timeout is a field reachable from this package; a small value keeps the wait on the
            // silent UDP socket short.
            resolver.timeout = 300;
            resolver.query(new DNSMessage(message(0x2222, 0x0100)), InetAddress.getLoopbackAddress(), silent.getLocalPort());
        }
    }
}
