/*
 * Reads three numbers from the form, packs them into one Message and hands it to the shared
 * handler, so this screen never talks to Bluetooth itself.
 */
package com.lannenix.xulibin.smartwheelchair;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Screen for the three SOS phone numbers. Set sends "AT#SOSN<slot>,<number>\r\n" for slots 0 to 2
 * to the HandlerForBT handler as SOS_SETTING and closes the screen. MainActivity sends the first and
 * each next one after the device acknowledges the previous slot.
 */
public class SOSSetting extends AppCompatActivity {
    private Button btn_setting;
    private EditText et_sosnum1, et_sosnum2, et_sosnum3;

    private String TAG = "SOSSetting:";

    /**
     * SOS_SETTING carries "SOSINFO1", "SOSINFO2" and "SOSINFO3".
     */
    private Handler mHandlerforbt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(this.getApplicationContext().getResources().getString(R.string.activity_title_sossetting));

        et_sosnum1 = findViewById(R.id.et_sosnum1);
        et_sosnum2 = findViewById(R.id.et_sosnum2);
        et_sosnum3 = findViewById(R.id.et_sosnum3);
        btn_setting = findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(MyButtonClickListener);

        // Read once at creation. onClick uses it without a null check, so a handler must already
        // be registered before the button is pressed.
        mHandlerforbt = HandlerForBT.getHandler();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow only finishes the screen, so nothing is sent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener MyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For example, "+8613800000000" in the first field gives "AT#SOSN0,+8613800000000\r\n".
            Log.d(TAG, "setting button click AT#SOSN");
            // All three slots go into one message even when fields are empty. An empty third field
            // gives "AT#SOSN2,\r\n", which SettingsTest expects to reach the chair as "AT#SOSN2,".
            Message msg = mHandlerforbt.obtainMessage(MainActivity.SOS_SETTING);
            Bundle bundle = new Bundle();
            bundle.putString("SOSINFO1", "AT#SOSN0," + et_sosnum1.getText().toString() + MainActivity.ATCMDEND);
            bundle.putString("SOSINFO2", "AT#SOSN1," + et_sosnum2.getText().toString() + MainActivity.ATCMDEND);
            bundle.putString("SOSINFO3", "AT#SOSN2," + et_sosnum3.getText().toString() + MainActivity.ATCMDEND);
            msg.setData(bundle);
            mHandlerforbt.sendMessage(msg);

            // This screen shows no result itself; the acknowledgement and toast depend on whoever
            // receives the message.
            finish();
        }
    };
}
