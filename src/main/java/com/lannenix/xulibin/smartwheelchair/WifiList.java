/*
 * Shows the SSIDs from the device's most recent Wi-Fi scan in a list and returns the one the user
 * taps to the activity that started it. onCreate sets a cancelled result, wires the adapter and
 * click listener, then checks location permission. Scan results are read either at once or from
 * the permission callback. A tap puts the SSID in the "WIFISSID" extra, sets RESULT_OK and closes
 * the screen.
 */
package com.lannenix.xulibin.smartwheelchair;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class WifiList extends AppCompatActivity {
    private Button scanButton;
    /**
     * Each row is inflated from R.layout.wifi_name, and the click listener reads that row back as
     * a TextView.
     */
    private ArrayAdapter<String> mWifiNames;

    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 99;

    private AdapterView.OnItemClickListener mWifiClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Log.d("xulb", "adapterview onitem click lister");
            // The SSID is taken from the row's visible text rather than from the adapter position.
            String info = ((TextView) view).getText().toString();
            Intent intent = new Intent();
            intent.putExtra("WIFISSID", info);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);

        Log.d("WifiList", "onCreate: WifiList");
        // This is the default result, so leaving with Back returns RESULT_CANCELED, which
        // WifiSetting ignores.
        setResult(Activity.RESULT_CANCELED);

        mWifiNames = new ArrayAdapter<String>(WifiList.this, R.layout.wifi_name);

        // Find and set up the ListView for the Wi-Fi names
        ListView wifiListView = findViewById(R.id.paired_devices);
        wifiListView.setAdapter(mWifiNames);
        wifiListView.setOnItemClickListener(mWifiClickListener);

        //获取wifi列表之前的权限判断
        registerPermission();

    }

    public void getWifiList() {

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getScanResults returns results the system already holds and starts no new scan, so the
        // list may be stale or empty.
        final List<ScanResult> scanWifiList = wifiManager.getScanResults();

        if (scanWifiList != null) {
            Log.d("xulb:", "getWifiList scanWifiList.size=" + scanWifiList.size());
        } else {
            Log.d("xulb:", "getWifiList scanWifiList is empty");
        }
        if (scanWifiList != null && scanWifiList.size() > 0) {
            for (int j = 0; j < scanWifiList.size(); j++) {
                final ScanResult scanResult = scanWifiList.get(j);
                Log.d("xulb:", "scanResult.SSID = " + scanResult.SSID);
                // Empty SSIDs are skipped and duplicates are not filtered, so a network seen from
                // two access points is listed twice. If every entry is empty, the list stays blank
                // and no toast is shown.
                if (!scanResult.SSID.isEmpty()) {
                    mWifiNames.add(scanResult.SSID);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_wifilist_empty), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads the scan results now if location permission is held; otherwise the answer to the
     * request arrives in onRequestPermissionsResult, which then reads them.
     */
    private void registerPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("xulb:", "registerPermission Manifest.permission.ACCESS_FINE_LOCATION not open, ask for it!!");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
        } else {
            getWifiList();
        }
    }

    //申请权限回调函数
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("xulb:", "onRequestPermissionsResult requestcode=" + requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION:
                // Runs for this request code whatever grantResults holds.
                getWifiList();
                break;
        }
    }

}
