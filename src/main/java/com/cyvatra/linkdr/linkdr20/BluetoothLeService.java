package com.cyvatra.linkdr.linkdr20;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import com.cyvatra.linkdr.linkdr20.common.GattAttributes;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */

public class BluetoothLeService extends Service {
  /**
   * Log tag shared by every message in this service; all of them are logged at error level
   * regardless of severity.
   */
  private final static String TAG = BluetoothLeService.class.getSimpleName();

  public static final UUID SERVICE_UUID = UUID.fromString(GattAttributes.SERVICE);
  public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString(GattAttributes.NOTIFY_CHARACTERISTIC);
  public static final UUID CHARACTERISTIC_UUID = UUID.fromString(GattAttributes.CHARACTERISTIC);
  /**
   * Only this service writes connectionState; it moves DISCONNECTED -> CONNECTING in connect() and
   * to CONNECTED or DISCONNECTED from the GATT callback.
   */
  private int connectionState = STATE_DISCONNECTED;
  private static final int STATE_DISCONNECTED = 0;
  private static final int STATE_CONNECTING = 1;
  private static final int STATE_CONNECTED = 2;
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private String deviceAddress;
  private BluetoothGatt bluetoothGatt;
  private BluetoothSocket bluetoothSocket;
  private final IBinder binder = new LocalBinder();

  // Implements callback methods for GATT events that the app cares about.  For example,
  // connection change and services discovered.
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
        int newState) {
      String intentAction;
      // Status is not checked here, so a connection reported with a failing status is still
      // treated as connected.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        intentAction = "com.cyvatra.linkdr.linkdr20.ACTION_GATT_CONNECTED";
        connectionState = STATE_CONNECTED;
        broadcastAction(intentAction);
        try {
          // Service discovery must follow the connect; ACTION_GATT_SERVICE_FOUND is only broadcast
          // after onServicesDiscovered succeeds, so characteristics cannot be looked up before
          // then.
          Log.e(TAG, "Connected to GATT server.");
          // Attempts to discover services after successful connection.
          Log.e(TAG, "Attempting to start service discovery:" +
              bluetoothGatt.discoverServices());
        } catch (SecurityException e) {
          e.printStackTrace();
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        intentAction = "com.cyvatra.linkdr.linkdr20.ACTION_GATT_DISCONNECTED";
        connectionState = STATE_DISCONNECTED;
        Log.e(TAG, "Disconnected from GATT server.");
        broadcastAction(intentAction);
      }
    }

    // On failure nothing is broadcast, so listeners waiting for ACTION_GATT_SERVICE_FOUND get no
    // signal and must rely on their own timeout or a disconnect.
    @Override
    // New services discovered
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        broadcastAction("com.cyvatra.linkdr.linkdr20.ACTION_GATT_SERVICE_FOUND");
      } else {
        Log.e(TAG, "onServicesDiscovered received: " + status);
      }
    }

    // Older callback form where the value is read from the characteristic object; the newer
    // overload below receives the bytes directly. Both broadcast the same action.
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      Log.e(TAG, "CHR read "+characteristic.getUuid()+", status: "+status+", value: "+ characteristic.getStringValue(0));
      if (status == BluetoothGatt.GATT_SUCCESS) {
        broadcastCharacteristic("com.cyvatra.linkdr.linkdr20.ACTION_DATA_AVAILABLE", characteristic);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, byte[] value, int status) {
      Log.e(TAG, "CHR read "+characteristic.getUuid()+", status: "+status+", data: "+ Arrays.toString(value)+", value: "+characteristic.getStringValue(0));
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // Unlike the older overload, this path does not filter by characteristic UUID, so any
        // successful read is broadcast.
        broadcastHexData("com.cyvatra.linkdr.linkdr20.ACTION_DATA_AVAILABLE", value);
      }
    }

    // Notifications arrive here once setCharacteristicNotification has enabled them locally and on
    // the device.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      Log.e(TAG, "CHR changed "+characteristic.getUuid()+", "+characteristic.getStringValue(0));
      broadcastCharacteristic("com.cyvatra.linkdr.linkdr20.ACTION_DATA_AVAILABLE", characteristic);
    }

  };

  private void broadcastAction(final String action) {
    final Intent intent = new Intent(action);
    // Restricting the broadcast to this package keeps the GATT events inside the app.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  /**
   * Only the notify and data characteristics are forwarded; changes on any other characteristic
   * are dropped silently.
   */
  private void broadcastCharacteristic(final String action,
      final BluetoothGattCharacteristic characteristic) {
    final UUID uuid = characteristic.getUuid();
    if (NOTIFY_CHARACTERISTIC_UUID.equals(uuid) ||
        UUID.fromString(GattAttributes.DATA_CHARACTERISTIC).equals(uuid)) {
      broadcastHexData(action, characteristic.getValue());
    }
  }

  /**
   * Sends the bytes as uppercase hex, two characters per byte, e.g. {0x0A, 0xFF} becomes "0AFF".
   * Null or empty values send no broadcast at all.
   */
  private void broadcastHexData(final String action, byte[] value) {
    String DATA = "com.cyvatra.linkdr.linkdr20.EXTRA_DATA";
    if (value != null && value.length > 0) {
      // The builder starts at one char per byte and grows as needed, since the output is two chars
      // per byte.
      final StringBuilder stringBuilder = new StringBuilder(value.length);
      for (byte byteChar : value) {
        stringBuilder.append(String.format("%02X", byteChar));
      }
      final Intent intent = new Intent(action);
      intent.setPackage(getPackageName());
      intent.putExtra(DATA, stringBuilder.toString());
      sendBroadcast(intent);
    }
  }

  /**
   * Local binding only: callers in the same process get the service instance directly.
   */
  public class LocalBinder extends Binder {
    BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Unbinding closes the GATT client, so a later connect() must build a new connection.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // After using a given device, you should make sure that BluetoothGatt.close() is called
    // such that resources are cleaned up properly.  Here close() is
    // invoked when the UI is disconnected from the Service.
    close();
    return super.onUnbind(intent);
  }

  /**
   * Must run before connect(); every GATT method returns early while bluetoothAdapter is null.
   * Returns false when the device has no Bluetooth support.
   */
  public boolean initialize() {
    // Obtains the BluetoothManager and the default BluetoothAdapter.
    bluetoothSocket=null;
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager == null) {
        Log.e(TAG, "Unable to initialize BluetoothManager.");
        return false;
      }
    }
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }

    return true;
  }

  // Connects to the GATT server of the device with the given address.
  public boolean connect(final String address) {
    // A null address or an uninitialized adapter fails immediately with no state change.
    if (bluetoothAdapter == null || address == null) {
      Log.e(TAG, "connect: BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    // Previously connected device.  Try to reconnect.
    if (address.equals(deviceAddress)
        && bluetoothGatt != null) {
      Log.e(TAG, "Trying to use an existing mBluetoothGatt for connection.");
      try {
        if (bluetoothGatt.connect()) {
          connectionState = STATE_CONNECTING;
          return true;
        }
      } catch (SecurityException e) {
        e.printStackTrace();
      }
      return false;
    }

    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    if (device == null) {
      Log.e(TAG, "Device not found. Unable to connect.");
      return false;
    }
    // We want to directly connect to the device, so we are setting the autoConnect
    // parameter to false.
    try {
      // A SecurityException leaves bluetoothGatt and the address as they were and fails.
      bluetoothGatt = device.connectGatt(this, false, gattCallback);
      Log.e(TAG, "Trying to create a new connection.");
    } catch (SecurityException e) {
      e.printStackTrace();
      return false;
    }
    // The address is stored only after connectGatt, so the reconnect branch above applies to later
    // calls with the same address.
    deviceAddress = address;
    connectionState = STATE_CONNECTING;
    return true;
  }

  /**
   * Disconnects an existing connection or cancel a pending connection. The disconnection result
   * is reported asynchronously through the
   * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
   * callback.
   */
  public void disconnect() {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.e(TAG, "disconnect: BluetoothAdapter not initialized");
      return;
    }
    try {
      bluetoothGatt.disconnect();
      Log.e(TAG, "disconnect content");
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * After using a given BLE device, the app must call this method to ensure resources are
   * released properly.
   */
  public void close() {
    // Safe to call repeatedly; once bluetoothGatt is nulled, later calls do nothing.
    if (bluetoothGatt == null) {
      return;
    }
    try {
      bluetoothGatt.close();
      Log.e(TAG, "close content");
    } catch (SecurityException e) {
      e.printStackTrace();
    }
    // Cleared even if close() threw, so the next connect() always creates a new client.
    bluetoothGatt = null;
  }

  /**
   * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
   * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
   * callback.
   *
   * @param characteristic The characteristic to read from.
   */
  public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.e(TAG, "readCharacteristic: BluetoothAdapter not initialized");
      return;
    }
    try {
      bluetoothGatt.readCharacteristic(characteristic);
      Log.e(TAG, "readCharacteristic content");
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * Enables or disables notification on a give characteristic.
   *
   * @param characteristic Characteristic to act on.
   * @param enabled If true, enable notification.  False otherwise.
   */
  public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
      boolean enabled) {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.e(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
      return;
    }
    try {
      bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
      Log.e(TAG, "setCharacteristicNotification content");
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    // For the notify characteristic, also enable notifications on the device side.
    try {
      UUID uuid = characteristic.getUuid();
      // The CCC descriptor is written only when enabling or disabling the notify characteristic,
      // with the enable or the disable value.
      if (NOTIFY_CHARACTERISTIC_UUID.equals(uuid) ) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
            UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null for a null or empty UUID string; otherwise it expects bluetoothGatt to be set and
   * the UUID string to be valid.
   */
  public BluetoothGattService getService(String uuid){
    if (uuid == null || uuid.isEmpty()){
      return null;
    } else {
      return bluetoothGatt.getService(UUID.fromString(uuid));
    }
  }

  /**
   * The write sends the value already stored in the characteristic, so the caller must set that
   * value before calling this.
   */
  public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.e(TAG, "writeCharacteristic: BluetoothAdapter not initialized");
      return;
    }
    try {
      bluetoothGatt.writeCharacteristic(characteristic);
      Log.e(TAG, "writeCharacteristic content");
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }
}
