/*
 * Runs Bluetooth classic audio monitoring of one recorder. startMonitoring sends the streaming
 * command and starts discovery, connect opens an RFCOMM socket on a background thread, and
 * connected starts a second thread that reads audio, Opus-decodes it when supported and feeds an
 * AudioTrackHelper. The socket and player are shared state guarded by this object's lock, and
 * closeConnection releases both before each new connection and on stop. Every state change goes
 * through setState.
 */
package io.lanretix.sdk.bluetooth_classic;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandController;

/**
 * Monitoring over Bluetooth classic: asks the connected recorder to stream, finds it by discovery,
 * connects an RFCOMM socket and plays the audio it reads. Each state change (CommandConstants
 * STATE_*) reaches the IBluetoothClassicDeviceState callback on the main thread.
 */
public class BluetoothCommandControllerClassic {

    private static final String TAG = BluetoothCommandControllerClassic.class.getSimpleName();
    private static final int READ_BUFFER_SIZE = 960;

    private final IBluetoothClassicDeviceState deviceState;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because getState may be called from any thread while the connect thread and the
     * locked methods write it.
     */
    private volatile int state = CommandConstants.STATE_NONE;
    private BluetoothSocket socket;
    private AudioTrackHelper audioTrackHelper;

    public BluetoothCommandControllerClassic(Context context, IBluetoothClassicDeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public int getState() {
        return state;
    }

    /** Drops any link left over and waits, ready to connect when the recorder is found. */
    public synchronized void start() {
        closeConnection();
        setState(CommandConstants.STATE_LISTEN);
    }

    /** Asks the single connected recorder to stream and looks for it over Bluetooth classic. */
    public void startMonitoring(IDeviceCommand service, Activity activity) {
        String address = BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress();
        // With no service or no single connected device nothing changes: the streaming flag stays
        // as it was and discovery is not started.
        if (service == null || address == null) {
            return;
        }
        BluetoothSingleton.getInstance().setStreamingEnabled(true);
        CommandController.sendStreamingEnableCommand(address, service, true);
        BluetoothSingleton.getInstance().getBluetoothAdapter().startDiscovery();
    }

    public void stopMonitoring(IDeviceCommand service) {
        String address = BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress();
        // The flag is cleared and discovery cancelled even when no commands can be sent, so the
        // local side is always torn down.
        BluetoothSingleton.getInstance().setStreamingEnabled(false);
        if (service != null && address != null) {
            CommandController.sendStreamingEnableCommand(address, service, false);
            // Ends the recording that RecordActivity started when the classic link came up.
            CommandController.sendRecOFFCommand(address, service);
        }
        BluetoothSingleton.getInstance().getBluetoothAdapter().cancelDiscovery();
        // Shares the lock with start, connect and connected, so the socket and player are not
        // closed while another of them is swapping them.
        synchronized (this) {
            closeConnection();
            setState(CommandConstants.STATE_NONE);
        }
    }

    /** Opens the RFCOMM socket to the recorder and starts reading its audio. */
    public synchronized void connect(final BluetoothDevice device) {
        closeConnection();
        setState(CommandConstants.STATE_CONNECTING);
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(CommandConstants.MY_UUID);
                    // connect() blocks until the link is up or fails, which is why it runs on its
                    // own daemon thread rather than the caller's.
                    newSocket.connect();
                    connected(newSocket);
                } catch (IOException e) {
                    Log.e(TAG, "RFCOMM connect failed", e);
                    setState(CommandConstants.STATE_NONE);
                }
            }
        }, "classic-connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Runs on the connect thread but takes the object's lock, so storing the socket and player
     * cannot interleave with closeConnection.
     */
    private synchronized void connected(final BluetoothSocket connectedSocket) throws IOException {
        socket = connectedSocket;
        final InputStream input = connectedSocket.getInputStream();
        final AudioTrackHelper player = new AudioTrackHelper(AudioTrack.getMinBufferSize(32000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioTrackHelper = player;
        setState(CommandConstants.STATE_CONNECTED);
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                try {
                    int count;
                    // The loop ends once this socket is no longer the current one, after
                    // closeConnection or a newer connect, or when a read returns 0 or -1; a read
                    // on a closed socket throws into the catch below.
                    while (socket == connectedSocket && (count = input.read(buffer)) > 0) {
                        byte[] bytes = Arrays.copyOf(buffer, count);
                        // Decoding happens only when OpusController reports firmware support;
                        // otherwise the bytes reach the player as read.
                        if (OpusController.getInstance().doesFirmwareVersionSupportOpusEncoding()) {
                            bytes = OpusController.getInstance().decodeOpusByteArray(bytes);
                        }
                        player.addBytesToInput(bytes);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "audio stream ended: " + e.getMessage());
                }
            }
        }, "classic-read");
        readThread.setDaemon(true);
        readThread.start();
    }

    private void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
            socket = null;
        }
        if (audioTrackHelper != null) {
            audioTrackHelper.stop();
            audioTrackHelper = null;
        }
    }

    private void setState(final int newState) {
        state = newState;
        // The field changes at once but the callback runs later on the main thread, in post order,
        // so getState can be ahead of the last callback delivered.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceState.getDeviceState(newState);
            }
        });
    }

    /**
     * Each byte becomes two upper-case hex digits, for example {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
