/*
 * Stand-in for the Wi-Fi ("HOME") sous-vide cooker and the relay the app reaches it through.
 * TCP 127.0.0.1:18081 speaks the relay's text protocol (app: undelimited WFM_/SMFM_ packets; relay:
 * RMFC_ lines), answering only packets addressed to MAC; UDP 127.0.0.1:18082 answers the ESPTouch
 * stand-in's provisioning datagram ("ssid\npassword") with MAC in lower case. While cooking it
 * heats the water by 1 °C per step, then counts one minute per step, and stops when the time is up;
 * a step lasts the system property standin.cooker.stepMillis (default 1000 ms).
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Water stays in tenths of a degree Celsius whatever unit the app picks; only the reported value
 * is converted back, so a Fahrenheit session still heats in 1 °C steps.
 */
public class CookerStandIn {

    public static final String MAC = "02C00C5E1D01";
    public static final int TCP_PORT = 18081;
    public static final int UDP_PORT = 18082;

    private static final Object lock = new Object();
    private static final List<OutputStream> clients = new CopyOnWriteArrayList<>();

    // Water and target temperature in tenths of a degree Celsius; the target as sent, in its unit.
    private static int water = 215;
    private static int target = 215;
    private static int setTemp = 0;
    private static int unit = 0;
    private static int timeMins = 0;
    private static int elapsedMins = 0;
    private static boolean cooking = false;
    private static String fcmToken;

    public static synchronized void start() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            ServerSocket server = new ServerSocket(TCP_PORT, 50, loopback);
            daemon(() -> {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            });
            daemon(CookerStandIn::simulate);
        } catch (BindException e) {
            // already started (by this JVM or another loader of this class)
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            DatagramSocket udp = new DatagramSocket(UDP_PORT, loopback);
            daemon(() -> {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                    udp.receive(packet);
                    String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (data.contains("\n")) {
                        // Every datagram containing a newline gets the same fixed MAC back; the
                        // SSID and password are neither checked nor kept.
                        byte[] answer = MAC.toLowerCase().getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            });
        } catch (BindException e) {
            // already started
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private interface Loop {
        void run() throws Exception;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                // the connection or socket is gone
            }
        }, "CookerStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        clients.add(out);
        try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buffer = new StringBuilder();
            char[] chars = new char[512];
            int n;
            while ((n = in.read(chars)) != -1) {
                buffer.append(chars, 0, n);
                cutPackets(buffer, out);
            }
        } finally {
            clients.remove(out);
            socket.close();
        }
    }

    private static int nextPacket(StringBuilder buffer, int from) {
        int wfm = buffer.indexOf("WFM_", from);
        int smfm = buffer.indexOf("SMFM_", from);
        return wfm < 0 ? smfm : smfm < 0 ? wfm : Math.min(wfm, smfm);
    }

    /** Handles each complete packet in the buffer and keeps an incomplete one for the next read. */
    private static void cutPackets(StringBuilder buffer, OutputStream out) {
        int start;
        while ((start = nextPacket(buffer, 0)) >= 0) {
            buffer.delete(0, start);
            if (buffer.charAt(0) == 'W') {
                // WFM_1_<token> ends where the next packet begins
                int end = nextPacket(buffer, 4);
                if (end < 0) {
                    return;
                }
                if (buffer.indexOf("WFM_1_") == 0) {
                    fcmToken = buffer.substring(6, end);
                }
                buffer.delete(0, end);
            } else {
                // SMFM_<mac>_1 or SMFM_<mac>_{...}
                int underscore = buffer.indexOf("_", 5);
                if (underscore < 0 || underscore + 1 >= buffer.length()) {
                    return;
                }
                int end = buffer.charAt(underscore + 1) == '{' ? buffer.indexOf("}", underscore) + 1 : underscore + 2;
                if (end == 0) {
                    return;
                }
                String mac = buffer.substring(5, underscore);
                String command = buffer.substring(underscore + 1, end);
                buffer.delete(0, end);
                // the relay forwards only to the cooker it knows
                if (MAC.equalsIgnoreCase(mac)) {
                    command(command, out);
                }
            }
        }
    }

    private static void command(String command, OutputStream out) {
        if (command.equals("1")) {
            // The "1" packet always gets the fixed answer RMFC_2, whatever the cooker's state.
            send(out, "RMFC_2\n");
        } else if (command.equals("{A0#0A}")) {
            synchronized (lock) {
                send(out, stateLine());
            }
        } else if (command.startsWith("{A1#")) {
            String[] fields = command.substring(1, command.length() - 1).split("#");
            synchronized (lock) {
                boolean start = "1".equals(fields[1]);
                unit = Integer.parseInt(fields[2]);
                setTemp = Integer.parseInt(fields[3]);
                // A Fahrenheit target becomes tenths of a degree Celsius, e.g. 140 gives (140 -
                // 32) * 50 / 9 = 600, that is 60.0 °C.
                target = unit == 0 ? setTemp : Math.round((setTemp - 32) * 50 / 9f);
                // The time field is HHMM, e.g. "0130" gives 1 * 60 + 30 = 90 minutes.
                timeMins = Integer.parseInt(fields[4].substring(0, 2)) * 60 + Integer.parseInt(fields[4].substring(2, 4));
                if (start) {
                    elapsedMins = 0;
                }
                cooking = start;
                push();
            }
        }
    }

    private static void simulate() throws InterruptedException {
        while (true) {
            Thread.sleep(Long.getLong("standin.cooker.stepMillis", 1000));
            synchronized (lock) {
                if (!cooking) {
                    continue;
                }
                if (water != target) {
                    // The water moves at most 10 tenths toward the target each step, in either
                    // direction, e.g. from 215 toward 600 it goes to 225.
                    water += Math.max(-10, Math.min(10, target - water));
                } else {
                    if (elapsedMins < timeMins) {
                        elapsedMins++;
                    }
                    cooking = elapsedMins < timeMins;
                }
                push();
            }
        }
    }

    private static String stateLine() {
        // Fahrenheit is reported in whole degrees, e.g. 600 gives 600 * 9 / 50 + 32 = 140.
        int current = unit == 0 ? water : Math.round(water * 9 / 50f + 32);
        return String.format("RMFC_%s_{A2#%d#%d#%03d#%02d%02d#%03d#0#%02d%02d}\n", MAC, cooking ? 1 : 0, unit,
                Math.min(999, setTemp), timeMins / 60, timeMins % 60, Math.min(999, current),
                elapsedMins / 60, elapsedMins % 60);
    }

    private static void push() {
        String line = stateLine();
        for (OutputStream out : clients) {
            send(out, line);
        }
    }

    private static void send(OutputStream out, String line) {
        try {
            synchronized (out) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            clients.remove(out);
        }
    }
}
