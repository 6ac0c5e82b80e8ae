// Stand-in for the Bluetooth LE glucose meter these machines lack (test code, driven through
// Robolectric's Bluetooth shadows), not a real device; see the class comment.
package com.cyvatra.linkdr.linkdr20.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvatra.linkdr.linkdr20.common.GattAttributes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the Bluetooth LE glucose meter these machines lack, driven through Robolectric's
 * Bluetooth shadows. It plays the meter's side of the protocol that MainActivity and
 * BluetoothLeService implement, computing every frame from the readings a test gives it: it
 * appears in scans with its name and address, accepts the app's GATT connection with the meter's
 * service (notify characteristic with its CCC descriptor, time-sync characteristic), asks for the
 * time, confirms the time the app writes, then sends a header with the count and one record per
 * reading, each frame as ASCII text notified on the notify characteristic.
 */
public final class Meter {
    private static final String FRAME_START = "FF";
    private static final String DEVICE_CODE = "06";
    private static final int STATUS_CONNECTED = 0x11;
    private static final String TIME_WRITE = "FF0612(\\d{10})FE";

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final List<String> records = new ArrayList<>();
    private int next = 0;
    private String syncedTime = null;

    /** A meter advertising the given name (null: no name) and address. */
    public Meter(String name, String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(UUID.fromString(GattAttributes.SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.NOTIFY_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** Stores a reading: date-time as YYMMDDhhmm, glucose in mg/dL, marker 0-3. */
    public Meter add(String dateTime, int glucose, int marker) {
        records.add(String.format(Locale.US, "%03d %s %03d %d", records.size() + 1, dateTime, glucose, marker));
        return this;
    }

    /**
     * Advertises once: every running scan whose filters let the meter through gets a result.
     * Returns how many scans got it.
     */
    public int advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Unlike a real advertisement, this result has no scan record and a fixed RSSI of -60, so
        // a ScanFilter matches it only by device address; name or service UUID filters never pass.
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        int seen = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanFilters().isEmpty() || matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                seen++;
            }
        }
        idle();
        return seen;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The app's latest GATT connection to this meter. */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Accepts the app's latest connection and offers the meter's service for discovery. A new
     * session starts with nothing to read on the notify characteristic.
     */
    public void accept() {
        BluetoothGatt gatt = gatt();
        notify.setValue(new byte[0]);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(address);
        idle();
    }

    /** Notifies one ASCII frame on the notify characteristic, as the platform delivers it. */
    public void send(String text) {
        BluetoothGatt gatt = gatt();
        notify.setValue(text.getBytes(StandardCharsets.US_ASCII));
        // Delivered whether or not the app enabled notifications through the CCC descriptor,
        // unlike a real BLE peripheral, which notifies only after the client writes that
        // descriptor.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
    }

    /** A command frame: start, device code, status, sub-code, a spare byte. */
    static String command(int status, int subCode) {
        return String.format(Locale.US, "%s%s%02X%02X00", FRAME_START, DEVICE_CODE, status, subCode);
    }

    /**
     * Asks for the time and, when the app wrote "FF0612YYMMDDhhmmFE" to the time-sync
     * characteristic, keeps YYMMDDhhmm and confirms. Returns whether the time was confirmed.
     */
    public boolean syncTime() {
        send(command(STATUS_CONNECTED, 0));
        String text = lastWrite();
        if (!text.matches(TIME_WRITE)) {
            return false;
        }
        syncedTime = text.substring(6, 16);
        send(command(STATUS_CONNECTED, 1));
        return true;
    }

    /** What the app last wrote to the meter, as ASCII text ("" before any write). */
    public String lastWrite() {
        byte[] written = shadowOf(gatt()).getLatestWrittenBytes();
        return written == null ? "" : new String(written, StandardCharsets.US_ASCII);
    }

    /** The YYMMDDhhmm the app last wrote, null before a valid write. */
    public String syncedTime() {
        return syncedTime;
    }

    /** Sends the header "NNN TotalValue CCC" announcing every stored reading. */
    public void sendHeader() {
        next = 0;
        send(String.format(Locale.US, "%03d TotalValue %03d", 0, records.size()));
    }

    /** Sends the next count records "III YYMMDDhhmm GGG M". */
    public void sendRecords(int count) {
        for (int end = next + count; next < end; next++) {
            send(records.get(next));
        }
    }

    /** Drops the link. */
    public void disconnect() {
        shadowOf(gatt()).notifyDisconnection(address);
        idle();
    }

    /** One whole session on the app's connection: accept, time sync, header, every record. */
    public void serve() {
        accept();
        syncTime();
        sendHeader();
        sendRecords(records.size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
