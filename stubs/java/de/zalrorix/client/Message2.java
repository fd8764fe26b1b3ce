// Stand-in for the DNS message class of the outside DNS client library used by
// de.zalrorix.resolver.UdpTcpResolver. It hands on to the served MiniDNS DNSMessage, which parses
// the wire format (id, TC flag, sections) and writes it for UDP and TCP.
package de.zalrorix.client;

import de.measite.minidns.DNSMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class Message2 extends DNSMessage {

    public Message2(byte[] data) throws IOException {
        super(data);
    }

    /** A datagram carrying this message to address:port. */
    public DatagramPacket toPacket(InetAddress address, int port) {
        return asDatagram(address, port);
    }
}
