// The exception helper that the served MiniDNS lacks, used by
// de.measite.minidns.source.UdpTcpResolver: logs the I/O errors of a failed query.
package de.measite.minidns.util;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionUtil {

    private static final Logger LOGGER = Logger.getLogger(ExceptionUtil.class.getName());

    public static void logExceptions(List<IOException> exceptions) {
        for (IOException e : exceptions) {
            LOGGER.log(Level.WARNING, "DNS query failed", e);
        }
    }
}
