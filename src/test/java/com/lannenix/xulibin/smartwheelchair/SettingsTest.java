package com.lannenix.xulibin.smartwheelchair;

import static com.lannenix.xulibin.smartwheelchair.WheelchairStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final WheelchairStandIn chair = new WheelchairStandIn();
    /**
     * The app's WifiManager. Its shadow is prepared before a Wi-Fi screen is built, so the screen
     * reads the prepared state.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Before
    public void connectMainActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        chair.answerScan();
        // The probe is the only line expected before the test's own commands; clearing it keeps
        // later assertions exact.
        assertTrue(idleUntil(() -> chair.received.size() == 1, 3000));
        chair.received.clear();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String toastAfterIdle() {
        // Idling first delivers posted messages, so the toast read here reflects the chair's
        // reply.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void wifiSettingSendsTheCurrentSsidAndPassword() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set without quotes, and the field is expected to show it exactly as given.
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        WifiSetting activity = Robolectric.buildActivity(WifiSetting.class).setup().get();
        assertEquals("Home", ((EditText) activity.findViewById(R.id.et_ssid)).getText().toString());
        // The click switches the password to visible text and swaps the button picture.
        activity.findViewById(R.id.btn_select).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) activity.findViewById(R.id.et_password)).getInputType());
        assertEquals(R.drawable.pswd_visiable,
                shadowOf(activity.findViewById(R.id.btn_select).getBackground()).getCreatedFromResId());
        type(activity, R.id.et_password, "12345678");
        activity.findViewById(R.id.btn_setting).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_wifi_succ), toastAfterIdle());
        assertEquals(Arrays.asList("AT#WIFIHome,12345678"), chair.received);
    }

    @Test
    public void wifiSettingRejectsAShortPasswordAndShowsTheChairsError() {
        WifiSetting activity = Robolectric.buildActivity(WifiSetting.class).setup().get();
        // A 3-character password is refused on the phone: a toast appears and no command is sent.
        type(activity, R.id.et_password, "abc");
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(activity.getString(R.string.toast_wifipassword_error), toastAfterIdle());
        assertTrue(chair.received.isEmpty());
        type(activity, R.id.et_password, "");
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(activity.getString(R.string.toast_wifi_error), toastAfterIdle());
        assertEquals(Arrays.asList("AT#WIFI,"), chair.received);
    }

    @Test
    public void wifiListReturnsTheTappedSsidToTheSsidField() {
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "", 0, 2412),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "", 0, 2412)));
        WifiSetting setting = Robolectric.buildActivity(WifiSetting.class).setup().get();
        // A long click on the SSID field starts WifiList for a result.
        setting.findViewById(R.id.et_ssid).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        WifiList list = Robolectric.buildActivity(WifiList.class, started.intent).setup().get();
        ListView rows = list.findViewById(R.id.paired_devices);
        // Lays out the rows so performItemClick can hit position 1, the second scan result,
        // "Office".
        shadowOf(rows).populateItems();
        assertTrue(shadowOf(rows).performItemClick(1));
        // The result is handed back by hand, since activities built separately by Robolectric do
        // not pass results to each other.
        shadowOf(setting).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Office", ((EditText) setting.findViewById(R.id.et_ssid)).getText().toString());
    }

    @Test
    public void wifiListWithAnEmptyScanShowsTheToast() {
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        WifiList list = Robolectric.buildActivity(WifiList.class).setup().get();
        assertEquals(list.getString(R.string.toast_wifilist_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosSettingSendsEachNumberAfterTheLastOneIsAcknowledged() {
        SOSSetting activity = Robolectric.buildActivity(SOSSetting.class).setup().get();
        // An empty third number still produces a command for slot 2, with nothing after the comma.
        type(activity, R.id.et_sosnum1, "+8613800000000");
        type(activity, R.id.et_sosnum2, "112");
        type(activity, R.id.et_sosnum3, "");
        activity.findViewById(R.id.btn_setting).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_sosn_succ), toastAfterIdle());
        // Three lines in slot order, each sent only after the previous one was acknowledged.
        assertEquals(Arrays.asList("AT#SOSN0,+8613800000000", "AT#SOSN1,112", "AT#SOSN2,"), chair.received);
    }

    @Test
    public void sosSettingStopsAtARejectedNumber() {
        SOSSetting activity = Robolectric.buildActivity(SOSSetting.class).setup().get();
        type(activity, R.id.et_sosnum1, "110");
        type(activity, R.id.et_sosnum2, "11a");
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(activity.getString(R.string.toast_sosn_error), toastAfterIdle());
        assertEquals(Arrays.asList("AT#SOSN0,110", "AT#SOSN1,11a"), chair.received);
    }
}
