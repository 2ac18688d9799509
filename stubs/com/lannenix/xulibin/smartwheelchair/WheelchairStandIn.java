package com.lannenix.xulibin.smartwheelchair;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the iWheelchair, the Bluetooth LE controller of the electric wheelchair, which these
 * machines lack. It lives on Robolectric's Bluetooth shadows: it can be bonded or answer an LE
 * scan, offers the service with the notify characteristic ...2b10 and the write characteristic
 * ...2b11, keeps every command line written to it, answers each the way the chair does (once
 * notifications are on), and can drop the link.
 */
public class WheelchairStandIn {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every command line the chair got, CRLF stripped, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.fromString(MainActivity.UUID_EWHEELCHAIR_READ),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
            UUID.fromString(MainActivity.UUID_EWHEELCHAIR_WRITE),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** Set by the app's write of the notify characteristic's 0x2902 descriptor. */
    private volatile boolean notifying;

    public WheelchairStandIn() {
        shadowOf(device).setName(MainActivity.DEVICE_NAME);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void bond() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Answers every LE scan that is running. */
    public void answerScan() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                if (d.getCharacteristic() == notify && d.getUuid().equals(CLIENT_CONFIG)) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(write.getUuid())) {
                    String line = new String(c.getValue()).replace("\r\n", "");
                    received.add(line);
                    String reply = reply(line);
                    if (reply != null && notifying) {
                        notify.setValue(reply + "\r\n");
                        app.onCharacteristicChanged(g, notify);
                    }
                }
            }
        });
        // connectGatt has not returned yet: the link comes up on the next turn of the main looper.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** The chair's answer to one command line, or null where it gives none. */
    static String reply(String line) {
        if (line.startsWith("AT#MOVE")) {
            String[] fields = line.substring(7).split(",");
            return fields.length == 3 && fields[2].equals("0") ? "RP#MOVEP1" : "RP#MOVET1";
        }
        if (line.startsWith("AT#WIFI")) {
            return line.startsWith("AT#WIFI,") ? "RP#WIFI0" : "RP#WIFI1";
        }
        if (line.startsWith("AT#SOSN")) {
            String slot = line.substring(7, 8);
            String number = line.substring(9);
            return "RP#SOSN" + slot + "," + (number.matches("\\+?[0-9]*") ? "1" : "0");
        }
        return null;
    }

    /**
     * Runs the main looper in real time, in 50 ms steps, until done holds or about timeoutMs has
     * passed: the app's probe and pad timer run on threads of their own.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited <= timeoutMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
