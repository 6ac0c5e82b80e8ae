/*
 * Drives BluetoothLeService under Robolectric by binding it, initializing it and connecting to a
 * shadow device. The first test feeds characteristic changes straight into the connection's GATT
 * callback. It then checks which data broadcasts were sent. The second test makes the device throw
 * SecurityException and checks that connect reports failure.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import com.cyvatra.linkdr.linkdr20.common.GattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /**
     * The action and extra names are spelled out, so the test breaks if the service's strings
     * change.
     */
    private static final String DATA = "com.cyvatra.linkdr.linkdr20.ACTION_DATA_AVAILABLE";

    @Test
    public void notifyCharacteristicIsBroadcastAsHexAndOthersAreDropped() {
        Application app = RuntimeEnvironment.getApplication();
        // Connecting needs this permission; the second test shows connect failing without it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) Robolectric
                .setupService(BluetoothLeService.class).onBind(new Intent())).getService();
        assertTrue(service.initialize());
        String address = "00:11:22:33:AA:BB";
        assertTrue(service.connect(address));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(address)).getBluetoothGatts();
        // The last GATT in the list belongs to the connection that connect just opened.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);

        BluetoothGattCharacteristic notify = characteristic(GattAttributes.NOTIFY_CHARACTERISTIC);
        // Two bytes, expected back as the upper-case hex text "0AFF": 0x0A gives "0A" and 0xFF
        // gives "FF".
        notify.setValue(new byte[] {0x0A, (byte) 0xFF});
        // the platform hands a notification from the meter to the connection's callback
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        BluetoothGattCharacteristic other = characteristic(GattAttributes.CHARACTERISTIC);
        other.setValue(new byte[] {0x01});
        // A change on a different characteristic must produce no data broadcast.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, other);
        // Runs queued main-thread work so that posted broadcasts are recorded.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> data = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (DATA.equals(intent.getAction())) {
                // Each data broadcast must be limited to the app's own package.
                assertEquals(app.getPackageName(), intent.getPackage());
                data.add(intent.getStringExtra("com.cyvatra.linkdr.linkdr20.EXTRA_DATA"));
            }
        }
        List<String> expected = new ArrayList<>();
        expected.add("0AFF");
        // Only the notify characteristic's value arrives, exactly once.
        assertEquals(expected, data);
    }

    @Test
    public void connectFailsWithoutTheConnectPermission() {
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) Robolectric
                .setupService(BluetoothLeService.class).onBind(new Intent())).getService();
        assertTrue(service.initialize());
        String address = "00:11:22:33:AA:BB";
        // The shadow device throws SecurityException on connect, and connect must turn that into
        // false.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setShouldThrowSecurityExceptions(true);
        assertFalse(service.connect(address));
    }

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        // Builds a characteristic with a given UUID that can carry a value for the callback.
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }
}
