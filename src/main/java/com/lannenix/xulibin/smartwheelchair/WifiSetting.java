/*
 * Collects a Wi-Fi SSID and password and posts them as an "AT#WIFI" command to a handler shared
 * through HandlerForBT. The SSID field is prefilled from the current connection once location
 * permission is held. A long press on it opens WifiList, and the chosen name comes back in
 * onActivityResult. Hint texts act as placeholders: touching a field clears its hint, and the send
 * button treats a field that still contains its hint as empty. The send button either posts a
 * toast message for a short password or posts WIFI_CONFIGURE and closes.
 */
package com.lannenix.xulibin.smartwheelchair;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class WifiSetting extends AppCompatActivity {
    private Button btn_wifiselect, btn_setting;
    private EditText et_ssid, et_password;

    private ImageView ivLogo;

    private String TAG = "WifiSetting:";

    /**
     * WIFI_CONFIGURE carries "WIFIINFO" and MAIN_TOAST carries "BTINFO".
     */
    private Handler mHandlerforbt;

    /**
     * This is flipped by btn_select and reapplied on every touch of the password field, because
     * the touch handler sets the input type each time.
     */
    private boolean passwd_visable = false;
    private final static int PASSWORD_MAX_LENGTH = 10;

    private final static int SSID_MAX_LENGTH = 10;

    /**
     * This is the request code for WifiList; onActivityResult acts only when this code comes back
     * with RESULT_OK.
     */
    private static final int REQUEST_GET_WIFISSID = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(this.getApplicationContext().getResources().getString(R.string.activity_title_wifisetting));

        btn_wifiselect = findViewById(R.id.btn_select);
        btn_setting = findViewById(R.id.btn_setting);
        btn_wifiselect.setOnClickListener(MyButtonClickListener);
        btn_setting.setOnClickListener(MyButtonClickListener);

        et_ssid = findViewById(R.id.et_ssid);
        et_password = findViewById(R.id.et_password);
        et_ssid.setOnTouchListener(myTouchClickLiscener);
        et_password.setOnTouchListener(myTouchClickLiscener);
        // A long press picks the SSID from the scan list; a short touch stays for typing.
        et_ssid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startActivityForResult(new Intent(WifiSetting.this, WifiList.class), REQUEST_GET_WIFISSID);
                return true;
            }
        });

        ivLogo = findViewById(R.id.iv_logo);
        if (MainActivity.isZh(this)) {
            ivLogo.setBackgroundResource(R.drawable.logo_cn);
        } else
            ivLogo.setBackgroundResource(R.drawable.logo_en);

        // Messages built on this screen are obtained from this handler and sent to it, not handled
        // here.
        mHandlerforbt = HandlerForBT.getHandler();

        // The connected SSID is read only once location permission is held. If permission must be
        // requested, the field keeps its layout text until onRequestPermissionsResult fills it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("xulb:", "registerPermission Manifest.permission.ACCESS_FINE_LOCATION not open, ask for it!!");
            // 98 is the request code matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 98);
        } else {
            String str_ssid = this.getSSID();
            Log.d(TAG, "onCreate: str_ssid lenght= " + str_ssid.length());
            // An empty result means getSSID found no quoted SSID, so the gray hint is shown as a
            // placeholder.
            if (str_ssid.length() != 0) {
                et_ssid.setText(str_ssid);
                et_ssid.setTextColor(Color.BLACK);
            } else {
                et_ssid.setText(this.getApplicationContext().getResources().getString(R.string.edittext_content_selectorinput));
                et_ssid.setTextColor(Color.GRAY);
            }
        }

        // The password always starts as the gray hint, which the touch listener clears on the
        // first touch.
        et_password.setText(this.getApplicationContext().getResources().getString(R.string.edittext_content_passwordinput));
        et_password.setTextColor(Color.GRAY);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener MyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_select:
                    Log.d(TAG, "select button click;");

                    // Switches both the icon and the input type, and stores the new state in
                    // passwd_visable for the touch listener.
                    if (passwd_visable) {
                        passwd_visable = false;
                        btn_wifiselect.setBackgroundResource(R.drawable.pswd_hide);
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        passwd_visable = true;
                        btn_wifiselect.setBackgroundResource(R.drawable.pswd_visiable);
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }

                    // 密码内容长度及光标
                    et_password.setSelection(et_password.getText().toString().length());

                    break;
                case R.id.btn_setting:
                    String ssid = "", password = "";

                    // A field counts as empty when it contains its hint text or has no characters;
                    // for example, an SSID field still showing the select-or-input hint gives ssid
                    // "".
                    if ((!et_ssid.getText().toString().contains(WifiSetting.this.getApplicationContext().getResources().getString(R.string.edittext_content_selectorinput)))
                            && (et_ssid.getText().length() != 0)) {
                        ssid = et_ssid.getText().toString();
                    }
                    if ((!et_password.getText().toString().contains(WifiSetting.this.getApplicationContext().getResources().getString(R.string.edittext_content_passwordinput)))
                            && (et_password.getText().length() != 0)) {
                        password = et_password.getText().toString();
                    }

                    // An empty password is sent. A password of 1 to 7 characters, such as "abc",
                    // posts MAIN_TOAST with toast_wifipassword_error and the screen stays open.
                    if (!password.equals("") && (password.length() < 8)) {
                        Message msg = mHandlerforbt.obtainMessage(MainActivity.MAIN_TOAST);
                        Bundle bundle = new Bundle();
                        bundle.putString("BTINFO", WifiSetting.this.getApplicationContext().getResources().getString(R.string.toast_wifipassword_error));
                        msg.setData(bundle);
                        WifiSetting.this.mHandlerforbt.sendMessage(msg);
                        // This break leaves onClick before finish(), so the screen stays open for
                        // the user to correct the password.
                        break;
                    }
                    // For example, ssid Home and password 12345678 give AT#WIFIHome,12345678
                    // followed by CR LF. An empty password still keeps the comma, giving
                    // AT#WIFIHome, followed by CR LF.
                    String wifi_info = "AT#WIFI" + ssid + "," + password + "\r\n";
                    Log.d(TAG, "setting button click AT#WIFI" + ssid);
                    Message msg = mHandlerforbt.obtainMessage(MainActivity.WIFI_CONFIGURE);
                    Bundle bundle = new Bundle();
                    bundle.putString("WIFIINFO", wifi_info);
                    msg.setData(bundle);
                    WifiSetting.this.mHandlerforbt.sendMessage(msg);

                    // Closes the screen only after the command message has been posted.
                    finish();

                    break;
                default:
                    break;
            }
        }
    };

    private View.OnTouchListener myTouchClickLiscener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId()) {
                case R.id.et_ssid:
                    // Every touch sets black text, but the field is cleared only while it still
                    // holds its hint, so typed text survives later touches.
                    et_ssid.setTextColor(Color.BLACK);//颜色
                    if (et_ssid.getText().toString().contains(WifiSetting.this.getApplicationContext().getResources().getString(R.string.edittext_content_selectorinput))) {
                        et_ssid.setText("");
                    }
                    break;
                case R.id.et_password:
                    et_password.setTextColor(Color.BLACK);//颜色
                    if (et_password.getText().toString().contains(WifiSetting.this.getApplicationContext().getResources().getString(R.string.edittext_content_passwordinput))) {
                        et_password.setText("");
                    }

                    // The input type is reapplied from passwd_visable on each touch, so the field
                    // matches the eye button's current state.
                    if (passwd_visable) {
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                default:
                    break;

            }
            // Returning false leaves the event unconsumed, so the EditText still takes focus,
            // places the cursor and detects the long press that opens WifiList.
            return false;
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GET_WIFISSID && resultCode == Activity.RESULT_OK) {
            // WifiList sets RESULT_OK only together with the WIFISSID extra, so the extra is
            // present on this path.
            Bundle extra = data.getExtras();
            String info = extra.getString("WIFISSID");
            et_ssid.setTextColor(Color.BLACK);
            et_ssid.setText(info);
        }

    }


    /**
     * Returns the connected SSID without its surrounding quotes; for example, "Home" in quotes
     * becomes Home. Any value that is not wrapped in quotes, or that is 2 characters or shorter,
     * gives an empty string.
     */
    public String getSSID() {
        String wifiSSID = "";
        WifiManager wm = (WifiManager) WifiSetting.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo winfo = wm.getConnectionInfo();
            if (winfo != null) {
                String s = winfo.getSSID();
                if (s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
                    wifiSSID = s.substring(1, s.length() - 1);
                }
            }
        }
        return wifiSSID;
    }

    //申请权限回调函数
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("xulb:", "onRequestPermissionsResult requestcode=" + requestCode);
        switch (requestCode) {
            case 98:
                // Fills the field only when an SSID was found; unlike onCreate, no hint is set
                // here when it is empty. This runs for code 98 whatever grantResults holds.
                String str_ssid = this.getSSID();
                if (str_ssid.length() != 0) {
                    et_ssid.setText(str_ssid);
                    et_ssid.setTextColor(Color.BLACK);
                }
                break;
        }
    }

}
