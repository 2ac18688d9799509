package com.lannenix.xulibin.smartwheelchair;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric, its host here, with the wheelchair stand-in
 * answering the scan; lets the connection and the readiness probe run, prints what came of it,
 * the lines the chair received and the app's log, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        WheelchairStandIn chair = new WheelchairStandIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        chair.answerScan();
        boolean ready = WheelchairStandIn.idleUntil(() -> shadowOf(activity.findViewById(R.id.btn_power).getBackground())
                .getCreatedFromResId() == R.drawable.btn_power_active, 5000);
        controller.pause().stop().destroy();

        boolean found = false;
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(MainActivity.TAG) || item.tag.equals("BluetoothLeClass")) {
                log.append(item.tag).append(": ").append(item.msg).append('\n');
                found |= item.msg.startsWith("LemonBleScanCallback: found ble device");
            }
        }
        System.out.println(MainActivity.DEVICE_NAME + " found by the scan: " + (found ? "yes" : "no"));
        System.out.println("lines the chair received: " + chair.received);
        System.out.println("device ready: " + (ready ? "yes" : "no"));
        System.out.println("app log:\n" + log);
        if (!found || !ready) {
            throw new AssertionError("the wheelchair did not become ready");
        }
    }
}
