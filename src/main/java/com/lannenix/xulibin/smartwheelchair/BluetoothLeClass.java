/*
 * Wraps Android's BluetoothGatt client for one remote device. initialize fetches the adapter from
 * the system BluetoothManager, and connect opens a link whose events all arrive in the single
 * private callback; the read, write and notification methods then forward to the open
 * BluetoothGatt. Call initialize before connect, and set both listeners before connecting, because
 * an event that arrives while its listener is null is dropped or only logged. Every public
 * operation does nothing, or returns null, while no connection is held.
 */
package com.lannenix.xulibin.smartwheelchair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * One GATT connection to the wheelchair. Discovery starts as soon as the link is up, and every
 * GATT event is passed to the listeners that MainActivity sets. A dropped link is reported to the
 * HandlerForBT handler as MainActivity.BT_DISCONNECT.
 */
public class BluetoothLeClass {
    /**
     * Log tag. RunApp matches log entries against this exact string, so renaming it changes what
     * RunApp reports.
     */
    private final static String TAG = "BluetoothLeClass";
    /**
     * Client Characteristic Configuration descriptor. Writing it tells the device to send
     * notifications.
     */
    private final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used both to reach the system Bluetooth service and as the context passed to connectGatt.
     */
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one live GATT client. It is null before the first connect and after close; connect
     * closes the old client before replacing it.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Called with the connected gatt once discovery succeeds, when gatt.getServices() holds the
     * discovered services.
     */
    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    }

    /**
     * Both listeners are read on each callback, so a listener set later applies to later events;
     * while one is null its events are skipped.
     */
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    /**
     * Touches no Bluetooth state; connect refuses until initialize has found an adapter.
     */
    public BluetoothLeClass(Context context) {
        mContext = context;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    /**
     * The same instance is passed to every connectGatt, so the listeners stay attached across
     * reconnects, and each event carries the gatt it came from.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server, discovering services");
                // Discovery starts here rather than in the caller, so onServicesDiscovered follows
                // each successful connection without further calls.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                // The handler is looked up on every drop, so the message goes to whichever handler
                // HandlerForBT last received; with none registered, the drop is only logged.
                Handler handler = HandlerForBT.getHandler();
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MainActivity.BT_DISCONNECT));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Both a failed discovery and a successful one with no listener set end in the
            // warning, so the logged status can be GATT_SUCCESS (0).
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onReadRemoteRssi(gatt, rssi, status);
            }
        }
    };

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // With no Bluetooth hardware the adapter is null, the method returns false and connect
        // will then refuse.
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a new GATT connection to the device at address, closing any earlier one. The result
     * arrives in the callback.
     */
    public boolean connect(String address) {
        // Returns false without touching any existing connection.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (mBluetoothGatt != null) {
            // The old client is closed, not just disconnected, so each reconnect does not leave
            // another client registered.
            mBluetoothGatt.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception is not caught here.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        Log.d(TAG, "Trying to create a new connection to " + address);
        // autoConnect false asks for a direct attempt now. The return value true only means the
        // request was made; the outcome comes later in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the client object, so close is still needed afterwards. The drop is reported
            // through onConnectionStateChange as BT_DISCONNECT.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling the field makes every later operation do nothing until connect runs again.
            mBluetoothGatt = null;
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            // The value arrives later in onCharacteristicRead; whether the request was queued is
            // not reported to the caller.
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            // The caller sets the characteristic's value first; completion is reported through
            // onCharacteristicWrite.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Also writes the characteristic's 0x2902 descriptor, where it has one, so the device starts
     * or stops sending notifications.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // This only lets onCharacteristicChanged be delivered locally. The descriptor write below
        // is what makes the device start or stop sending.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            // Returns null, not an empty list, when there is no connection. Before discovery
            // finishes, getServices may return an empty list.
            return null;
        }
        return mBluetoothGatt.getServices();
    }
}
