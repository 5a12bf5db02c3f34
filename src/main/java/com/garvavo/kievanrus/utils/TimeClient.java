/*
 * Fetches the current time from time.nist.gov over TCP or UDP, each with a 60-second default
 * timeout.
 */
package com.garvavo.kievanrus.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

import org.apache.commons.net.time.TimeTCPClient;
import org.apache.commons.net.time.TimeUDPClient;

public final class TimeClient {

    public static Date timeTCP() throws IOException {
        TimeTCPClient client = new TimeTCPClient();
        try {
            client.setDefaultTimeout(60000);
            client.connect("time.nist.gov");
            // Any failure while connecting or reading is logged, and the method returns null.
            return client.getDate();
        } catch (SocketException e) {
            KievanLog.error(e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            KievanLog.error(e.getMessage());
            e.printStackTrace();
        } finally {
            // disconnect can throw IOException, which is why the method declares it.
            client.disconnect();
        }
        return null;
    }

    public static Date timeUDP() throws IOException {
        TimeUDPClient client = new TimeUDPClient();
        client.setDefaultTimeout(60000);
        client.open();
        // Unlike timeTCP, errors here propagate to the caller.
        Date result = client.getDate(InetAddress.getByName("time.nist.gov"));
        client.close();
        return result;
    }
}
