/*
 * Keeps one process-wide handler in a static field: each new instance replaces it, and getHandler
 * returns the latest one, or null if no instance has been made yet.
 */
package com.lannenix.xulibin.smartwheelchair;

import android.os.Handler;

/**
 * Hands MainActivity's handler to the screens it starts and to the BLE link. WifiSetting sends
 * WIFI_CONFIGURE ("WIFIINFO") and MAIN_TOAST ("BTINFO"), SOSSetting sends SOS_SETTING
 * ("SOSINFO1".."SOSINFO3"), and BluetoothLeClass sends BT_DISCONNECT when the link drops.
 */
public class HandlerForBT {
    private static Handler mHandler;

    public HandlerForBT(Handler handler) {
        mHandler = handler;
    }

    public static Handler getHandler() {
        return mHandler;
    }
}
