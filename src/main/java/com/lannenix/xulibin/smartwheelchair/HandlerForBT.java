package com.lannenix.xulibin.smartwheelchair;

import android.os.Handler;

/**
 * Hands MainActivity's handler to the screens it starts and to the BLE link. WifiSetting sends
 * what=1 ("WIFIINFO") and what=6 ("BTINFO"), SOSSetting sends what=3 ("SOSINFO1".."SOSINFO3"), and
 * BluetoothLeClass sends BT_DISCONNECT when the link drops.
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
