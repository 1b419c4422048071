package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import io.lanretix.sdk.commands.CommandBuilder;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.model.CommandModel;

/**
 * STAND-IN for the recorder device, for runs under Robolectric (the tests and the start). It is
 * not the device: it plays the device's part at Android's Bluetooth API boundary, through
 * Robolectric's Bluetooth shadows, so that the app's own DeviceService, screens and classic
 * controller run unchanged against it. It advertises, accepts the GATT link, answers each
 * command frame the app writes from its own state, sends VU packets while recording, and for
 * monitoring can be found by classic discovery and feeds a tone it generates as 16-bit PCM into
 * the app's RFCOMM socket. It also sends the adapter-state broadcasts the Bluetooth stack would.
 */
public class Recorder {

    public static final UUID SERVICE = UUID.fromString(CommandConstants.LANRETIX_SERVICE_UUID);
    public static final UUID CHARACTERISTIC = UUID.fromString(CommandConstants.LANRETIX_CHARACTERISTIC_UUID);
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ON = 0xFF;
    private static final int PCM_RATE = 32000;

    // What the recorder holds; tests and the start may set it before or during a run.
    public String name;
    public final String address;
    public int rssi;
    public final boolean pro;
    public boolean inReach = true;
    public int gainType = 0, manualGain = 100, recMode = 1, sampleRate = 0, handsFree = 0, filter = 0;
    public int idleTimeout = 30, ledsAutoOff = 0, trackNumbering = 1, battery = 80;
    public int[] firmware = {2, 1, 7, 0};
    public int remainingSpaceKb = 1_440_000;
    /** Peak input level as a share of full scale; the VU packets and the monitoring tone follow it. */
    public double inputLevel = 0.5;
    public boolean recording, ledsOn = true, locked, vuEnabled, streaming, poweredOff;
    public long recordingSince;
    /** Every valid command frame the app wrote, in order. */
    public final List<CommandModel> received = Collections.synchronizedList(new ArrayList<CommandModel>());

    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    private Thread audioThread;
    /** The newest link the app asked for while out of reach; it comes up once back in reach. */
    private Runnable pendingLink;
    private final Runnable vuTick = this::sendVu;

    public Recorder(String name, String address, int rssi, boolean pro) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.pro = pro;
    }

    /** Starts advertising: the app's next LE scan finds this recorder. */
    public Recorder advertise() {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        byte[] record = {2, 0x01, 0x06, 3, 0x03, (byte) (pro ? 0x11 : 0x10), (byte) 0xFF};
        advertise(device, record, name, rssi);
        shadowOf(device).setGattConnectionInterceptor(this::onGattCreated);
        return this;
    }

    /** Advertises a device that is not a recorder (a heart rate sensor). */
    public static void advertiseOther(String name, String address, int rssi) {
        BluetoothDevice other = adapter().getRemoteDevice(address);
        shadowOf(other).setName(name);
        advertise(other, new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18}, name, rssi);
    }

    private static void advertise(BluetoothDevice device, byte[] flagsAndUuid, String name, int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[flagsAndUuid.length + 2 + nameBytes.length];
        System.arraycopy(flagsAndUuid, 0, record, 0, flagsAndUuid.length);
        record[flagsAndUuid.length] = (byte) (nameBytes.length + 1);
        record[flagsAndUuid.length + 1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, flagsAndUuid.length + 2, nameBytes.length);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Sends BluetoothAdapter.ACTION_STATE_CHANGED each time the adapter's state changes, as the
     * Bluetooth stack does; it checks on the main looper every 50 ms.
     */
    public static void watchAdapter() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            int last = adapter().getState();

            @Override
            public void run() {
                int now = adapter().getState();
                if (now != last) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
                    intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, last);
                    intent.putExtra(BluetoothAdapter.EXTRA_STATE, now);
                    last = now;
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                }
                handler.postDelayed(this, 50);
            }
        });
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /* ------------------------------- GATT link ------------------------------- */

    private void onGattCreated(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(c);
        // Sits between the link and the app's callback to see what the app writes.
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    linkDropped();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                final byte[] frame = written.getValue().clone();
                app.onCharacteristicWrite(g, written, status);
                radio.post(() -> receive(frame));
            }
        });
        pendingLink = () -> {
            if (inReach && !poweredOff) {
                pendingLink = null;
                gatt = newGatt;
                appCallback = app;
                characteristic = c;
                shadow.notifyConnection(address);
            }
        };
        radio.post(pendingLink);
    }

    /** The recorder comes into reach: a link the app is still waiting for comes up. */
    public void comeIntoReach() {
        inReach = true;
        if (pendingLink != null) {
            radio.post(pendingLink);
        }
    }

    /** The recorder goes out of reach: the link drops as it would over the air. */
    public void goOutOfReach() {
        inReach = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void linkDropped() {
        gatt = null;
        vuEnabled = false;
        stopAudio();
    }

    private void notifyApp(int cmd, byte... data) {
        if (gatt == null) {
            return;
        }
        byte[] frame = CommandBuilder.buildCommand((byte) cmd, data);
        characteristic.setValue(frame);
        appCallback.onCharacteristicChanged(gatt, characteristic, frame);
    }

    /* --------------------------------- commands -------------------------------- */

    private void receive(byte[] frame) {
        CommandModel command = CommandBuilder.inputCommandParser(frame);
        if (!command.isValidCommand()) {
            return;
        }
        received.add(command);
        byte[] d = command.getData();
        int first = d.length > 0 ? d[0] & 0xFF : 0;
        switch (command.getCmd()) {
            case 55: // settings
                notifyApp(55, b(gainType), b(manualGain), b(recMode), b(sampleRate), b(handsFree), b(filter),
                        b(idleTimeout), b(ledsAutoOff), b(trackNumbering), b(trackNumbering >> 8));
                break;
            case 60: { // status
                int seconds = recording ? (int) ((SystemClock.uptimeMillis() - recordingSince) / 1000) : 0;
                notifyApp(60, onOff(recording), b(gainType), onOff(streaming), b(seconds), b(seconds >> 8),
                        onOff(ledsOn), onOff(locked));
                break;
            }
            case 56:
                notifyApp(56, b(battery));
                break;
            case 59:
                notifyApp(59, b(firmware[0]), b(firmware[1]), b(firmware[2]), b(firmware[3]));
                break;
            case 45:
                notifyApp(45, b(remainingSpaceKb), b(remainingSpaceKb >> 8), b(remainingSpaceKb >> 16));
                break;
            case 53: // REC ON, with the date and time as payload
                if (!recording) {
                    recording = true;
                    recordingSince = SystemClock.uptimeMillis();
                }
                notifyApp(53);
                sendVu();
                break;
            case 54:
                recording = false;
                notifyApp(54);
                break;
            case 46:
                vuEnabled = first == ON;
                sendVu();
                break;
            case 68:
                ledsOn = first == ON;
                notifyApp(68, onOff(ledsOn));
                break;
            case 70:
                locked = first == ON;
                notifyApp(70, onOff(locked));
                break;
            case 40: gainType = first; break;
            case 41: manualGain = first; break;
            case 42: recMode = first; break;
            case 43: sampleRate = first; break;
            case 57: filter = first; break;
            case 66: idleTimeout = first; break;
            case 67: ledsAutoOff = first; break;
            case 47: handsFree = first; break;
            case 69:
                trackNumbering = d.length == 0 ? 1 : d.length == 1 ? first : first | (d[1] & 0xFF) << 8;
                break;
            case 61:
                name = new String(d, StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
                break;
            case 62: // turn off: the link drops
                poweredOff = true;
                recording = false;
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(address);
                }
                break;
            case 63:
                if (first == ON) {
                    startStreaming();
                } else {
                    streaming = false;
                    stopAudio();
                }
                break;
            default:
                break;
        }
    }

    private static byte b(int value) {
        return (byte) value;
    }

    private static byte onOff(boolean on) {
        return (byte) (on ? ON : 0);
    }

    /**
     * While recording with the VU meter on, sends the input's peak level every 100 ms: at 16-bit
     * scale while streaming or in hands-free mode, else at 24-bit scale.
     */
    private void sendVu() {
        if (!vuEnabled || !recording || gatt == null) {
            return;
        }
        int bits = streaming || handsFree == ON ? 16 : 24;
        int level = (int) Math.round(peak(0.01, 48000) * ((1 << (bits - 1)) - 1));
        notifyApp(46, b(level), b(level >> 8), b(level >> 16));
        radio.removeCallbacks(vuTick);
        radio.postDelayed(vuTick, 100);
    }

    /** Peak of the generated 1 kHz tone over the given span, as a share of full scale. */
    private double peak(double seconds, int rate) {
        double peak = 0;
        for (int i = 0; i < seconds * rate; i++) {
            peak = Math.max(peak, Math.abs(tone(i, rate)));
        }
        return peak;
    }

    private double tone(long sample, int rate) {
        return inputLevel * Math.sin(2 * Math.PI * 1000 * sample / rate);
    }

    /* ------------------------------ classic audio ------------------------------ */

    private void startStreaming() {
        streaming = true;
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(CommandConstants.MY_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        radio.post(new Runnable() {
            boolean found;

            @Override
            public void run() {
                if (!streaming || gatt == null) {
                    return;
                }
                if (!found && adapter().isDiscovering()) {
                    found = true;
                    broadcast(BluetoothDevice.ACTION_FOUND);
                }
                if (found && socket.isConnected()) {
                    broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
                    startAudio(shadowOf(socket).getInputStreamFeeder());
                    return;
                }
                radio.postDelayed(this, 50);
            }
        });
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Feeds the tone as 16-bit little-endian PCM, 10 ms at a time, while streaming. */
    private void startAudio(final OutputStream feeder) {
        audioThread = new Thread(() -> {
            long sample = 0;
            byte[] block = new byte[PCM_RATE / 100 * 2];
            try {
                while (streaming) {
                    for (int i = 0; i < block.length; i += 2, sample++) {
                        int value = (int) Math.round(tone(sample, PCM_RATE) * Short.MAX_VALUE);
                        block[i] = (byte) value;
                        block[i + 1] = (byte) (value >> 8);
                    }
                    feeder.write(block);
                    feeder.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the app closed the link
            } finally {
                try {
                    feeder.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "recorder-audio");
        audioThread.setDaemon(true);
        audioThread.start();
    }

    private void stopAudio() {
        streaming = false;
        if (audioThread != null) {
            audioThread.interrupt();
            audioThread = null;
        }
    }
}
