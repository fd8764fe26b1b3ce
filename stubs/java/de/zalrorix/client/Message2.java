// Stand-in for the DNS message class of the outside DNS client library used by
// de.zalrorix.resolver.UdpTcpResolver: a DNS message in wire format, of which the header's id
// and TC (truncated) flag are read.
package de.zalrorix.client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

public class Message2 {

    /** The 16-bit message id from the header. */
    public final int id;

    /** The TC flag: the message was cut to fit a UDP datagram. */
    public final boolean truncated;

    private final byte[] data;

    /** Reads a message in DNS wire format (RFC 1035 section 4.1). */
    public Message2(byte[] data) throws IOException {
        if (data.length < 12) {
            throw new IOException("DNS message shorter than its 12-byte header: " + data.length);
        }
        this.data = data.clone();
        this.id = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        this.truncated = (data[2] & 0x02) != 0;
    }

    /** The message in wire format. */
    public byte[] toArray() {
        return data.clone();
    }

    /** A datagram carrying this message to address:port. */
    public DatagramPacket toPacket(InetAddress address, int port) {
        return new DatagramPacket(data, data.length, address, port);
    }

    /** Writes the message as sent over TCP: a two-byte big-endian length, then the message. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message2 && Arrays.equals(data, ((Message2) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
