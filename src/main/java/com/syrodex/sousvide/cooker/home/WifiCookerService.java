/*
 * Runs an Android service that links the app to a cooker over one TCP socket, speaking a
 * line-based text protocol and exposing the link through ICookerManager. connect() opens the
 * socket on a background task, sends an identity packet and a heartbeat, then reads lines until
 * the stream ends. An RMFC_2 reply completes the handshake or answers a pending ping, and other
 * RMFC_ lines are parsed into a CookerState. Commands from startCooking, stopCooking and
 * pingCooker are built as SMFM_ strings and written through writeData. connectionStateLock guards
 * the connection state, socket and streams, heartbeatLock guards the one pending heartbeat
 * callback, and the connection state is saved on destroy and read back in onCreate, which
 * reconnects if it was connected.
 */
package com.syrodex.sousvide.cooker.home;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.cooker.CommonCookerService;
import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.Socket;

public class WifiCookerService extends CommonCookerService implements ICookerManager {

    private static final String TAG = WifiCookerService.class.getSimpleName();

    /**
     * Default shared-preference keys for the saved connection state, the last device address
     * passed to connect(), and the unit of the last startCooking call.
     */
    private static final String SP_CONNECTION_STATE = "service_cooker_wifi_connection_state";
    private static final String SP_COOKER_ADDRESS = "service_cooker_wifi_coker_address";
    private static final String SP_TEMP_UNIT = "service_cooker_wifi_temp_unit";

    /**
     * Milliseconds, so 8 s; both the connect handshake timeout and the heartbeat reply timeout use
     * it.
     */
    private static final int SOCKET_TIMEOUT = 8 * 1000;

    /**
     * Handed to bound clients by onBind, so they reach this service as an ICookerManager.
     */
    public class WifiCookerServiceBinder extends Binder {
        public ICookerManager getService() {
            return WifiCookerService.this;
        }
    }

    private final IBinder binder = new WifiCookerServiceBinder();

    /**
     * Guards connectionState, socket, socketReader, socketWriter and the deviceMac update;
     * writeData takes it too, so every packet write is serialized with state changes.
     */
    private final Object connectionStateLock = new Object();
    /**
     * Guards heartbeatCallback; pingCooker holds it while calling writeData, so there it is taken
     * before connectionStateLock, and no code should nest the two the other way round.
     */
    private final Object heartbeatLock = new Object();

    private CookerConnectionState connectionState = CookerConnectionState.DISCONNECTED;

    private BufferedReader socketReader = null;
    private PrintWriter socketWriter = null;
    /**
     * Left non-null after disconnectSocket closes it; the reader task compares it with its own
     * socket to tell whether a later connect() replaced it.
     */
    private Socket socket;
    /**
     * Read once in onCreate and sent in the first packet of every connection.
     */
    private String fcmToken;
    /**
     * Device address inserted into every SMFM_ packet; connect() sets it from its argument or from
     * the fallback preference.
     */
    private String deviceMac = null;

    /**
     * Only stopCooking writes this, from the unit cached by the last startCooking; it fills the
     * unit flag of the stop packet.
     */
    private TemperatureUnit temperatureUnit = TemperatureUnit.CELSIUS;

    /**
     * Created in onCreate without a looper argument, so both timeout runnables run on that
     * lifecycle thread, not on the socket thread.
     */
    private Handler handler;

    /**
     * Set while a ping waits for its RMFC_2 reply; cleared when the reply arrives or the timeout
     * fires, so each stored callback is answered once.
     */
    private HeartbeatCallback heartbeatCallback = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        fcmToken = FirebaseInstanceId.getInstance().getToken();

        // Setup handler
        handler = new Handler();

        SharedPreferences spUser =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing key means no state was saved, so nothing is restored.
        String connectionState = spUser.getString(SP_CONNECTION_STATE, null);

        if (connectionState != null) {
            Log.d(TAG, "Cooker connection state read: " + connectionState);

            try {
                // valueOf throws IllegalArgumentException for a name outside the enum, which the
                // catch below only logs.
                CookerConnectionState state = CookerConnectionState.valueOf(connectionState);
                Log.d(TAG, "Cooker connection state is " + state.name() + "...");
                // Only a saved CONNECTED triggers reconnection; onDestroy saves a CONNECTING link
                // as DISCONNECTED.
                boolean shouldReconnect = CookerConnectionState.CONNECTED == state;
                if (shouldReconnect) {
                    Log.d(TAG, "... will reconnect");

                    // May be null; connect() then falls back to the wifi_cooker_mac preference.
                    String mac = spUser.getString(SP_COOKER_ADDRESS, null);

                    SousVideApplication.getInstance().setCurrentCookerDevice(CookerDevice.DeviceType.HOME);

                    connect(mac);
                } else {
                    Log.d(TAG, "... will NOT reconnect");
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown cooker connection state: " + connectionState);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand called");

        // Built on every start command; connect() starts this service with startForegroundService
        // on Android 8 and later, which requires this startForeground call soon after.
        Notification notification =
                new NotificationCompat.Builder(getBaseContext(), "channelId")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getBaseContext().getString(R.string.app_name))
                        .setContentText("Cooking...")
                        .setColor(getBaseContext().getResources().getColor(R.color.cervena_dark))
                        .build();

        // Notification ID cannot be 0.
        startForeground(1, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Service onDestroy called");

        // Only cancels the pending timeout; a stored heartbeat callback is not answered.
        synchronized (heartbeatLock){
            if (heartbeatCallback != null) {
                handler.removeCallbacks(heartbeatCallbackTimeoutRunnable);
            }
        }

        // Save connection state
        if (connectionState != null && connectionState == CookerConnectionState.CONNECTED) {
            // CONNECTING and DISCONNECTING are saved as DISCONNECTED, so onCreate restores only an
            // established link.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                    putString(SP_CONNECTION_STATE, CookerConnectionState.CONNECTED.name()).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                    putString(SP_CONNECTION_STATE, CookerConnectionState.DISCONNECTED.name()).apply();
        }

        // Closes a link that is connected or still connecting; one already closing or closed is
        // left alone.
        if ((connectionState != null && connectionState != CookerConnectionState.DISCONNECTED) &&
                connectionState != CookerConnectionState.DISCONNECTING) {
            Log.w(TAG, "Cooker state [" + connectionState.name() + "], disconnecting...");
            disconnect();
        }
    }

    @Override
    public CookerConnectionState getConnectionState() {
        synchronized (connectionStateLock) {
            Log.d(TAG, "getConnectionState: " + connectionState.name());
            return connectionState;
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (connectionStateLock) {
            Log.d(TAG, "isConnected: " + (connectionState == CookerConnectionState.CONNECTED));
            return connectionState == CookerConnectionState.CONNECTED;
        }
    }

    @Override
    public void connect(String deviceMac) {
        // The lock is held for the whole setup, so a concurrent connect() waits, then sees
        // CONNECTING and returns; a repeat call is ignored even for a different address.
        synchronized (connectionStateLock) {
            if (connectionState == CookerConnectionState.CONNECTING || connectionState == CookerConnectionState.CONNECTED) {
                Log.i(TAG, "Already connecting...");
                return;
            }
            Log.d(TAG, "Connect method called");

            Log.d(TAG, "Running service as started");

            setConnectionStatus(CookerConnectionState.CONNECTING);
            notifyConnecting();

            // Starting the service, not just binding it, keeps it running after clients unbind; on
            // Android 8 and later this needs the foreground call in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getBaseContext(), WifiCookerService.class));
            } else {
                startService(new Intent(getBaseContext(), WifiCookerService.class));
            }

            // A given address is saved under SP_COOKER_ADDRESS for onCreate's reconnect; a null
            // one reads the separate wifi_cooker_mac key and may leave deviceMac null.
            if (deviceMac != null) {
                this.deviceMac = deviceMac;

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                        putString(SP_COOKER_ADDRESS, this.deviceMac).apply();
            } else {
                // If nothing specified, try to get previous default
                this.deviceMac = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("wifi_cooker_mac", null);
            }

            Log.d(TAG, "Ensure that socket is disconnected first");

            // Closing first and then nulling the field makes writeData refuse to write until the
            // new socket exists, and lets an older reader task see that its socket was replaced.
            disconnectSocket();
            socket = null;

            Log.d(TAG, "Starting new async task to connect to server");

            // Runs on the thread pool rather than the default serial executor, because this task
            // blocks reading for the whole life of the link.
            new AsyncTask<Void, Void, Void>() {
                /**
                 * The socket this task opened; once a later connect() has replaced it, this task
                 * leaves the connection alone.
                 */
                private Socket ownSocket;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // The socket is opened while holding connectionStateLock, so state queries
                        // and writes from other threads wait until the attempt succeeds or fails.
                        synchronized (connectionStateLock) {
                            Log.d(TAG, "Creating socket, reader and writer");

                            socket = new Socket(getResources().getString(R.string.wifi_cooker_url), getResources().getInteger(R.integer.wifi_cooker_port));
                            ownSocket = socket;
                            socket.setKeepAlive(true);

                            socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            // Autoflush applies only to println and format, so writeData flushes
                            // explicitly after print.
                            socketWriter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                        }

                        // The first packet carries the push token; the heartbeat follows, and its
                        // RMFC_2 reply completes the handshake.
                        writeData("WFM_1_" + fcmToken);

                        Log.i(TAG, "Connected to server, sending heartbeat packet");
                        writeData(getHeartbeatPacket());

                        // If no RMFC_2 arrives within SOCKET_TIMEOUT,
                        // cookerConnectionTimeoutHandler fails the attempt.
                        handler.postDelayed(cookerConnectionTimeoutHandler, SOCKET_TIMEOUT);
                    } catch (IOException e) {
                        // Reached only from socket creation or stream setup, since writeData
                        // throws no IOException; the attempt ends DISCONNECTED and the service
                        // stops.
                        Log.e(TAG, "Cannot create socket, reader or writer", e);

                        setConnectionStatus(CookerConnectionState.DISCONNECTED);
                        disconnectSocket();

                        notifyConnectionFailed();
                        notifyDisconnected();
                        stopSelf();

                        return null;
                    }

                    if (socket != null && socket.isConnected()) {
                        try {
                            String line;

                            // Closing or shutting down the socket from another thread ends this
                            // loop through end of stream or an exception.
                            while ((line = socketReader.readLine()) != null) {
                                Log.i(TAG, "Data received, notifying listeners");
                                Log.d(TAG, "Data [" + line.length() + "]: " + line);

                                // Drop anything received before the packet prefix
                                int point = line.indexOf("RMFC_");
                                // Trims text before the first RMFC_, so "xxRMFC_2" becomes
                                // "RMFC_2"; a line without the prefix (index -1) or already
                                // starting with it (index 0) is kept whole.
                                if (point > 0) {
                                    line = line.substring(point);
                                }

                                if (line.isEmpty()) {
                                    continue;
                                }

                                // RMFC_2 does two jobs: it answers a pending ping and, while
                                // connecting, completes the handshake.
                                if (line.equals("RMFC_2")) {
                                    synchronized (heartbeatLock) {
                                        if (heartbeatCallback != null) {
                                            heartbeatCallback.onResponse(true);
                                            heartbeatCallback = null;

                                            handler.removeCallbacks(heartbeatCallbackTimeoutRunnable);
                                        }
                                    }

                                    synchronized (connectionStateLock) {
                                        // Once connected, later RMFC_2 lines only resolve pings.
                                        if (connectionState == CookerConnectionState.CONNECTING) {
                                            Log.i(TAG, "Cooker ready packet received");

                                            handler.removeCallbacks(cookerConnectionTimeoutHandler);

                                            setConnectionStatus(CookerConnectionState.CONNECTED);
                                            // Listeners are told before the state request is
                                            // written, so the first cooker data follows the
                                            // connected notification.
                                            notifyConnected();

                                            // Send packet to get cooker state
                                            writeData(getCookerStatePacket());
                                        }
                                    }
                                } else if (line.startsWith("RMFC_")) {
                                    CookerState cookerState = null;
                                    try {
                                        cookerState = parseCookerData(line);
                                    } catch (RuntimeException e) {
                                        // A short or non-numeric field block is invalid data, as
                                        // the packets parseCookerData rejects are, and the link stays.
                                        Log.w(TAG, "Invalid cooker data", e);
                                    }
                                    // Receives null when parsing rejects the packet or throws.
                                    processCookerStateData(cookerState);
                                } else {
                                    Log.w(TAG, "Unknown data: " + line);
                                }
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Socket input I/O exception", e);

                        } catch (Exception e) {
                            Log.e(TAG, "Unexpected exception thrown", e);
                        }

                        Log.w(TAG, "Socket broken, disconnect");
                        // End of stream or any exception ends the loop; disconnect also stops the
                        // service, unless a later connect() has replaced this task's socket.
                        synchronized (connectionStateLock) {
                            if (socket == ownSocket) {
                                disconnect();
                            }
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Always runs the full DISCONNECTING then DISCONNECTED sequence and stops the service, even
     * when already disconnected; listeners get both notifications in that order.
     */
    @Override
    public void disconnect() {
        setConnectionStatus(CookerConnectionState.DISCONNECTING);
        notifyDisconnecting();

        disconnectSocket();

        setConnectionStatus(CookerConnectionState.DISCONNECTED);
        notifyDisconnected();

        stopSelf();
    }

    @Override
    public boolean startCooking(int cookerId, int desiredTemp, TemperatureUnit tempUnit, int desiredTimeMins) {
        // The superclass runs before the connection check, so it sees the request even when this
        // returns false.
        super.startCooking(cookerId, desiredTemp, tempUnit, desiredTimeMins);

        if (!isConnected()) {
            Log.w(TAG, "Not connected, cannot start cooking");
            return false;
        }

        // Returns true once the send is queued; a refused write is only logged by writeData and
        // never reaches the caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Cache default temperature unit
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                        putString(SP_TEMP_UNIT, tempUnit.name()).apply();

                // Calculate desired time to hours and mins
                int desiredHours = desiredTimeMins / 60;
                // E.g. 135 minutes gives 2 hours and 15 minutes, sent as "0215".
                int desiredMins = desiredTimeMins - (desiredHours * 60);

                // Held so deviceMac is read consistently with a concurrent connect().
                synchronized (connectionStateLock) {
                    StringBuilder sendData = new StringBuilder();

                    // Start packet shape is SMFM_<mac>_{A1#1#<unit flag>#<temp, 3 digits>#<HHMM>};
                    // 60 degrees Celsius for 135 minutes with address m gives
                    // SMFM_m_{A1#1#0#060#0215}.
                    sendData.append("SMFM_");
                    sendData.append(deviceMac);
                    sendData.append("_{A1#1#");
                    // 1 for Fahrenheit, 0 for Celsius, the same flag values parseCookerData reads.
                    sendData.append(tempUnit == TemperatureUnit.FAHRENHEIT ? 1 : 0);
                    sendData.append("#");
                    sendData.append(String.format("%03d", desiredTemp));
                    sendData.append("#");
                    sendData.append(String.format("%02d", desiredHours));
                    sendData.append(String.format("%02d", desiredMins));
                    sendData.append("}");

                    writeData(sendData.toString());

                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    @Override
    public boolean stopCooking() {
        if (!isConnected()) {
            Log.w(TAG, "Not connected, cannot stop cooking");
            return false;
        }

        // Returns true once queued, whether or not the write later succeeds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Get temperature unit
                String tempUnitStr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(SP_TEMP_UNIT, TemperatureUnit.CELSIUS.name());
                // An unrecognized saved name leaves temperatureUnit as it was, Celsius unless an
                // earlier stop changed it.
                if (tempUnitStr != null) {
                    try {
                        temperatureUnit = TemperatureUnit.valueOf(tempUnitStr);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Unknown temperature unit [" + tempUnitStr + "], ignoring...");
                    }
                }

                synchronized (connectionStateLock) {
                    // Cleared before sending, so getCurrentCookerState returns null right after a
                    // stop request.
                    currentCookerState = null;
                    StringBuilder sendData = new StringBuilder();

                    // Stop packet: cooking flag 0 with zeroed temperature and time, e.g.
                    // SMFM_m_{A1#0#0#000#0000} in Celsius.
                    sendData.append("SMFM_");
                    sendData.append(deviceMac);
                    sendData.append("_{A1#0#");
                    sendData.append(temperatureUnit == TemperatureUnit.FAHRENHEIT ? 1 : 0);
                    sendData.append("#000#0000}");

                    writeData(sendData.toString());

                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    @Override
    public CookerState getCurrentCookerState() {
        return currentCookerState;
    }

    @Override
    public void pingCooker(@NonNull final HeartbeatCallback callback) {
        // Without a device address no ping is sent and the callback is never called.
        if (deviceMac == null) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // heartbeatLock is held across the write so the reader thread cannot handle a
                // reply before the callback is stored.
                synchronized (heartbeatLock) {
                    // A refused write answers false at once, without waiting for the timeout.
                    if (!writeData(getHeartbeatPacket())) {
                        callback.onResponse(false);
                    } else {
                        // A second ping before the first resolves overwrites this, and only the
                        // newer callback is answered.
                        heartbeatCallback = callback;

                        // heartbeatCallbackTimeoutRunnable answers false after SOCKET_TIMEOUT
                        // unless an RMFC_2 reply removes it first.
                        handler.postDelayed(heartbeatCallbackTimeoutRunnable, SOCKET_TIMEOUT);
                    }

                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null for packets it rejects; a short field block or a non-numeric field throws
     * instead, which the reader loop catches.
     */
    @Nullable
    private CookerState parseCookerData(@NonNull String data) {
        if (!data.startsWith("RMFC_")) {
            Log.w(TAG, "Invalid cooker data (no prefix constant)");
            return null;
        }

        // Drops the five-character RMFC_ prefix.
        String strippedData = data.substring(5);

        if (!strippedData.contains("{")) {
            Log.w(TAG, "No device data in packet (missing '{' character)");
            return null;
        }

        // Uses the last '{', so any earlier braces in the packet are ignored.
        int braceIndex = strippedData.lastIndexOf("{");
        // The field block is exactly the 26 characters after that brace; fewer throws
        // StringIndexOutOfBoundsException.
        int endIndex = braceIndex + 1 + 26;

        strippedData = strippedData.substring(braceIndex + 1, endIndex);

        // Eight '#'-separated fields: kind, cooking flag, unit flag, desired temp, desired time
        // HHMM, current temp, low-water flag, current time HHMM.
        String[] strippedSplit = strippedData.split("#");

        if (strippedSplit.length != 8) {
            Log.w(TAG, "Incorrect cooker data structure");
            return null;
        }

        // A2 marks a state report; any other kind is rejected.
        if (!strippedSplit[0].equals("A2")) {
            Log.w(TAG, "Not a cooker response");
            return null;
        }

        CookerState tmpState = new CookerState();
        tmpState.setCooking("1".equals(strippedSplit[1]));

        BigDecimal desiredTemp;
        BigDecimal currentTemp;

        // Unit flag 0 means Celsius in tenths: "625" becomes 625.0, then 62.5, as the divide keeps
        // scale 1 with half-up rounding; any other flag is Fahrenheit, taken in whole degrees.
        if ("0".equals(strippedSplit[2])) {
            desiredTemp = (new BigDecimal(strippedSplit[3])).setScale(1, BigDecimal.ROUND_HALF_UP).divide(BigDecimal.TEN, BigDecimal.ROUND_HALF_UP);
            currentTemp = (new BigDecimal(strippedSplit[5])).setScale(1, BigDecimal.ROUND_HALF_UP).divide(BigDecimal.TEN, BigDecimal.ROUND_HALF_UP);
            tmpState.setTemperatureUnit(TemperatureUnit.CELSIUS);
        } else {
            desiredTemp = new BigDecimal(strippedSplit[3]);
            currentTemp = new BigDecimal(strippedSplit[5]);
            tmpState.setTemperatureUnit(TemperatureUnit.FAHRENHEIT);
        }

        tmpState.setDesiredTemp(desiredTemp);

        // Time fields are HHMM: "0130" gives 1*60+30 = 90 minutes; a field shorter than four
        // characters throws.
        int hours = Integer.parseInt(strippedSplit[4].substring(0, 2));
        int mins = Integer.parseInt(strippedSplit[4].substring(2, 4));
        tmpState.setDesiredTimeMins((hours * 60) + mins);

        tmpState.setCurrentTemp(currentTemp);

        tmpState.setLowWater("1".equals(strippedSplit[6]));

        hours = Integer.parseInt(strippedSplit[7].substring(0, 2));
        mins = Integer.parseInt(strippedSplit[7].substring(2, 4));

        tmpState.setCurrentTimeMins((hours * 60) + mins);

        return tmpState;
    }

    /**
     * Closes the socket and its streams under connectionStateLock and clears currentCookerState;
     * each step logs its own failure and carries on.
     */
    private void disconnectSocket() {
        synchronized (connectionStateLock) {
            Log.i(TAG, "Disconnecting socket...");

            // Reset current cooker state
            currentCookerState = null;

            // Gracefully shutdown socket streams
            if (socket != null) {
                try {
                    Log.d(TAG, "Shutting down socket input");
                    // After this, reads on the socket report end of stream, which ends the reader
                    // loop.
                    socket.shutdownInput();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot shut down socket input, disconnecting anyway");
                }

                try {
                    Log.d(TAG, "Shutting down socket output");
                    socket.shutdownOutput();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot shut down socket output, disconnecting anyway");
                }
            }

            if (socketWriter != null) {
                Log.d(TAG, "Closing socket writer stream");
                // PrintWriter.close throws no checked exception, so no try is needed here.
                socketWriter.flush();
                socketWriter.close();
                socketWriter = null;
            }

            if (socketReader != null) {
                Log.d(TAG, "Closing socket reader stream");
                try {
                    socketReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close socket reader", e);
                }
                socketReader = null;
            }

            // Left non-null after closing; connect() clears it, and the reader task compares
            // against it.
            if (socket != null) {
                Log.d(TAG, "Closing socket");

                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close socket", e);
                }
            }

            Log.i(TAG, "Socket closing process finished");
        }
    }

    /**
     * Stores without notifying; callers pair it with the matching notify method.
     */
    private void setConnectionStatus(CookerConnectionState connectionState) {
        synchronized (connectionStateLock) {
            this.connectionState = connectionState;
        }
    }

    /**
     * Returns false without writing when the socket or writer is absent; true only means the text
     * was printed and flushed, since PrintWriter reports I/O errors through checkError, not by
     * throwing.
     */
    private boolean writeData(String data) {
        synchronized (connectionStateLock) {
            Log.d(TAG, "Writing data to socket: " + data);

            if (socketWriter == null || socket == null || !socket.isConnected()) {
                Log.w(TAG, "Socket writer not opened or socket not ready, cannot write data");
                return false;
            }

            // print adds no line terminator, so packets go out without a newline.
            socketWriter.print(data);
            socketWriter.flush();

            return true;
        }
    }

    /**
     * Heartbeat packet; the reader treats a reply line of exactly RMFC_2 as its answer.
     */
    private String getHeartbeatPacket() {
        return "SMFM_" + deviceMac + "_1";
    }

    /**
     * State request; its reply is handled by the reader's RMFC_ data branch.
     */
    private String getCookerStatePacket() {
        return "SMFM_" + deviceMac + "_{A0#0A}";
    }

    /**
     * Fails a connect still CONNECTING after SOCKET_TIMEOUT; closing the socket ends the reader
     * loop, whose own disconnect() then stops the service and sends the disconnect notifications.
     */
    Runnable cookerConnectionTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            synchronized (connectionStateLock) {
                if (connectionState == CookerConnectionState.CONNECTING) {
                    Log.w(TAG, "Connection attempt timed out, disconnecting...");

                    setConnectionStatus(CookerConnectionState.DISCONNECTED);

                    notifyConnectionFailed();

                    disconnectSocket();
                }
            }
        }
    };

    /**
     * Answers a pending ping with false after SOCKET_TIMEOUT; if a reply already cleared the
     * callback, nothing is called.
     */
    Runnable heartbeatCallbackTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (heartbeatLock) {
                if (heartbeatCallback != null) {
                    heartbeatCallback.onResponse(false);
                }

                heartbeatCallback = null;
            }
        }
    };
}
