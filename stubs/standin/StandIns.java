/*
 * Starts the app's stand-ins in this JVM: the server (ServerStandIn, http://127.0.0.1:18080/api/) and the
 * Wi-Fi cooker (CookerStandIn, TCP 127.0.0.1:18081, ESPTouch answer on UDP 127.0.0.1:18082).
 */
package standin;

public class StandIns {
    public static void startAll() {
        ServerStandIn.start();
        CookerStandIn.start();
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("Stand-ins running: server " + ServerStandIn.BASE_URL + "/api/, cooker 127.0.0.1:" + CookerStandIn.TCP_PORT + ". Ctrl-C stops them.");
        Thread.currentThread().join();
    }
}
