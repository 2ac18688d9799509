/*
 * Robolectric tests that drive MainActivity through its lifecycle while a WheelchairStandIn sits
 * behind the shadow Bluetooth adapter. Each test checks which command lines the chair received and
 * which drawable each control shows. Readiness means the power button has turned to
 * btn_power_active. idleUntil is used wherever the outcome depends on timers rather than on a
 * single idle of the looper. start builds a fresh activity, and startConnected adds the scan
 * answer and waits for readiness, so any test that needs a live link must begin with it.
 */
package com.lannenix.xulibin.smartwheelchair;

import static com.lannenix.xulibin.smartwheelchair.WheelchairStandIn.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Created as a field, before start, so its connection interceptor is in place when the app
     * calls connectGatt.
     */
    private final WheelchairStandIn chair = new WheelchairStandIn();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Identifies a view's current picture by the resource id its background drawable was created
     * from; this works only for backgrounds set from a resource.
     */
    private int image(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Polls up to 3 s of real time for the power button to turn active.
     */
    private boolean ready() throws InterruptedException {
        return idleUntil(() -> image(R.id.btn_power) == R.drawable.btn_power_active, 3000);
    }

    private void startConnected() throws InterruptedException {
        start();
        chair.answerScan();
        assertTrue(ready());
    }

    /**
     * Sends the event straight to the view, without hit testing; x and y are in the view's own
     * coordinates.
     */
    private void touch(int id, int action, float x, float y) {
        activity.findViewById(id).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Returns null on an empty list, so callers can compare with equals without first checking the
     * size.
     */
    private String lastReceived() {
        return chair.received.isEmpty() ? null : chair.received.get(chair.received.size() - 1);
    }

    @Test
    public void mainScreenOpensAsksPermissionsAndSwitchesBluetoothOn() {
        // Starting with the adapter off covers the enable path. The images stay disabled because
        // no link exists yet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertEquals(R.drawable.controller_disable, image(R.id.iv_cvtest));
        assertEquals(R.drawable.btn_speaker_disable, image(R.id.btn_speaker));
        assertEquals(R.drawable.btn_power_disable, image(R.id.btn_power));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void connectsToTheChairFoundByTheScanAndProbesUntilReady() throws Exception {
        startConnected();
        // Exactly one line, the stop command used as the readiness probe, and nothing else.
        assertEquals(Arrays.asList("AT#MOVE0,0,0"), chair.received);
        assertEquals(R.drawable.controller_active, image(R.id.iv_cvtest));
        assertEquals(R.drawable.btn_speaker_active, image(R.id.btn_speaker));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void connectsToABondedChairWithoutScanning() throws Exception {
        chair.bond();
        start();
        assertTrue(ready());
        // An empty list of scan callbacks shows the bonded device was connected without starting a
        // scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void noChairFoundShowsTheConnectFailedDialog() {
        start();
        // Ten seconds of looper time with no scan answer must be enough for the activity to give
        // up and show the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.alert_dialog_message), shadowOf(dialog).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void dragOnThePadSendsPercentAndAngleAndReleaseStops() throws Exception {
        startConnected();
        // Pad centre (160, 160), radius 96: 48 px straight up is half speed at 90 degrees.
        touch(R.id.ll_touch, MotionEvent.ACTION_DOWN, 160, 112);
        touch(R.id.ll_touch, MotionEvent.ACTION_MOVE, 160, 112);
        // The third field is expected to run 1, 2, …, so ",2" shows the timer fired at least
        // twice; index 0 holds the probe.
        assertTrue(idleUntil(() -> chair.received.contains("AT#MOVE50,90,2"), 2000));
        assertEquals("AT#MOVE50,90,1", chair.received.get(1));
        touch(R.id.ll_touch, MotionEvent.ACTION_UP, 160, 112);
        assertTrue(idleUntil(() -> "AT#MOVE0,0,0".equals(lastReceived()), 2000));
        int sent = chair.received.size();
        assertFalse("the stop reply cancels the timer", idleUntil(() -> chair.received.size() > sent, 700));
    }

    @Test
    public void pressingAgainBeforeTheStopReplySendsFromOneTimer() throws Exception {
        startConnected();
        long pressed = System.nanoTime();
        touch(R.id.ll_touch, MotionEvent.ACTION_DOWN, 160, 112);
        touch(R.id.ll_touch, MotionEvent.ACTION_UP, 160, 112);
        touch(R.id.ll_touch, MotionEvent.ACTION_DOWN, 160, 112);
        // Idles the looper for the full 1.2 s, since the supplier never returns true.
        idleUntil(() -> false, 1200);
        // Subtracting 1 removes the probe line. After about 1.2 s the bound is 1200/300 + 1 = 5
        // sends; a second timer left running would push the count past it.
        int sent = chair.received.size() - 1;
        // One timer sends 100 ms after the press and then every 300 ms.
        assertTrue(sent + " sent", sent <= (System.nanoTime() - pressed) / 300_000_000L + 1);
    }

    @Test
    public void touchOutsideThePadCircleSendsNothing() throws Exception {
        startConnected();
        // (160, 300) is 140 px below the centre (160, 160), beyond the 96 px radius.
        touch(R.id.ll_touch, MotionEvent.ACTION_DOWN, 160, 300);
        // Tests for more than 1 line because the probe line is already present.
        assertFalse(idleUntil(() -> chair.received.size() > 1, 500));
    }

    @Test
    public void hornSoundsWhileHeld() throws Exception {
        startConnected();
        touch(R.id.btn_speaker, MotionEvent.ACTION_DOWN, 1, 1);
        // Horn on must go out on the press itself, before any idling.
        assertEquals("AT#HORN1", lastReceived());
        assertEquals(R.drawable.btn_speaker_pressed, image(R.id.btn_speaker));
        touch(R.id.btn_speaker, MotionEvent.ACTION_UP, 1, 1);
        // Horn off is checked only after 300 ms of looper time, so it need not be sent
        // synchronously on release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("AT#HORN0", lastReceived());
        assertEquals(R.drawable.btn_speaker_active, image(R.id.btn_speaker));
    }

    @Test
    public void powerOffIsSentOnRelease() throws Exception {
        startConnected();
        touch(R.id.btn_power, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.btn_power_pressed, image(R.id.btn_power));
        touch(R.id.btn_power, MotionEvent.ACTION_UP, 1, 1);
        // Power off goes out on release, not on press.
        assertEquals("AT#POFF", lastReceived());
        assertEquals(R.drawable.btn_power_active, image(R.id.btn_power));
    }

    @Test
    public void commandsWhileNotConnectedShowTheDisconnectToast() {
        start();
        // With no link, the release must raise the disconnect toast and send nothing.
        touch(R.id.btn_power, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.toast_device_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_power_disable, image(R.id.btn_power));
        assertTrue(chair.received.isEmpty());
    }

    @Test
    public void connectMenuConnectsAgainUnlessReady() throws Exception {
        start();
        // Lets the first scan give up, so the menu has a connection to retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(activity).clickMenuItem(R.id.menu_1);
        chair.answerScan();
        assertTrue(ready());
        // A second click while ready shows the dialog instead of reconnecting; the chair still
        // holds only the first probe.
        shadowOf(activity).clickMenuItem(R.id.menu_1);
        assertEquals(activity.getString(R.string.alert_dialog_title_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, chair.received.size());
    }

    @Test
    public void settingsMenuOpensSosSettingOrWifiSettingInChinese() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_2);
        assertEquals(SOSSetting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Changing qualifiers alters the resources the next activity reads, and with "zh" the same
        // menu item opens WifiSetting instead of SOSSetting.
        RuntimeEnvironment.setQualifiers("zh");
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_2);
        assertEquals(WifiSetting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void droppedLinkShowsDisabledImagesAndResumeConnectsAgain() throws Exception {
        startConnected();
        // Runs any pending delayed work first, so the images checked below change only because of
        // the drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        chair.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.controller_disable, image(R.id.iv_cvtest));
        assertEquals(R.drawable.btn_power_disable, image(R.id.btn_power));
        // Resume must reconnect, and the second probe line proves a new link was made.
        controller.pause().resume();
        assertTrue(ready());
        assertEquals(Arrays.asList("AT#MOVE0,0,0", "AT#MOVE0,0,0"), chair.received);
    }

    @Test
    public void leavingStopsMovementTurnsTheHornOffAndClosesTheLink() throws Exception {
        startConnected();
        touch(R.id.ll_touch, MotionEvent.ACTION_DOWN, 160, 112);
        touch(R.id.ll_touch, MotionEvent.ACTION_MOVE, 160, 112);
        touch(R.id.btn_speaker, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(idleUntil(() -> chair.received.contains("AT#MOVE50,90,1"), 2000));
        // Pausing must turn the horn off at once and send a stop within 2 s.
        controller.pause();
        assertTrue(chair.received.contains("AT#HORN0"));
        assertTrue(idleUntil(() -> "AT#MOVE0,0,0".equals(lastReceived()), 2000));
        controller.stop().destroy();
        // The last client created for the device is the app's current one, and destroy must have
        // closed it.
        List<BluetoothGatt> gatts = shadowOf(chair.getDevice()).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void pairingRequestFromTheChairIsLogged() {
        start();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, chair.getDevice()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .anyMatch(item -> item.msg.contains("found iWheelchiar PAIRING_REQUEST")));
    }

    @Test
    public void hexHelpersConvertBothWays() {
        // Lowercase, two digits per byte, and the conversion works in both directions.
        assertEquals("0aff", MainActivity.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, -1}, MainActivity.hexStrToByteArray("0aff"));
        // An empty array gives null.
        assertNull(MainActivity.bytesToHexString(new byte[0]));
    }

    @Test
    public void hexStrToByteArrayTakesNullEmptyAndOddInput() {
        assertNull(MainActivity.hexStrToByteArray(null));
        assertArrayEquals(new byte[0], MainActivity.hexStrToByteArray(""));
        // An odd trailing digit is ignored: "0af" gives only 0x0A.
        assertArrayEquals(new byte[]{0x0A}, MainActivity.hexStrToByteArray("0af"));
    }
}
