/*
 * Stand-in for Espressif's ESPTouch (SmartConfig) task. Instead of broadcasting the Wi-Fi
 * credentials, it sends "ssid\npassword" in one UDP datagram to the cooker stand-in at the system
 * properties standin.esptouch.host / standin.esptouch.port (default 127.0.0.1:18082) and reports
 * the MAC it answers with as the result's BSSID. No answer within 15 s, or no listener, gives an
 * unsuccessful result; interrupt() gives a cancelled one.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import standin.CookerStandIn;

public class EsptouchTask implements IEsptouchTask {

    private static final int TIMEOUT_MILLIS = 15 * 1000;

    private final String ssid;
    private final String password;
    private volatile boolean interrupted = false;
    private volatile DatagramSocket socket;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        ssid = apSsid;
        password = apPassword;
    }

    @Override
    public IEsptouchResult executeForResult() {
        byte[] data = (ssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket udp = new DatagramSocket()) {
            socket = udp;
            if (interrupted) {
                return new Result(null, true);
            }
            udp.setSoTimeout(TIMEOUT_MILLIS);
            udp.connect(InetAddress.getByName(System.getProperty("standin.esptouch.host", "127.0.0.1")),
                    Integer.getInteger("standin.esptouch.port", CookerStandIn.UDP_PORT));
            udp.send(new DatagramPacket(data, data.length));
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            udp.receive(answer);
            return new Result(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8), false);
        } catch (IOException e) {
            return new Result(null, interrupted);
        }
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket udp = socket;
        if (udp != null) {
            udp.close();
        }
    }

    private static class Result implements IEsptouchResult {
        private final String bssid;
        private final boolean cancelled;

        Result(String bssid, boolean cancelled) {
            this.bssid = bssid;
            this.cancelled = cancelled;
        }

        @Override
        public boolean isSuc() {
            return bssid != null;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getBssid() {
            return bssid;
        }
    }
}
