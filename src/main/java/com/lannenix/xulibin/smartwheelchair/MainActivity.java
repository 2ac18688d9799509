/*
 * Drives a wheelchair over Bluetooth LE from a touch joystick, a horn button and a power button.
 * On resume it connects to a bonded device whose name equals DEVICE_NAME, or else scans for one
 * for up to ten seconds. When the service listener fires it keeps the write and notify
 * characteristics, then probes until the device replies. Every command is an AT text line that
 * sendcmdtodevice writes to the write characteristic. Replies arrive in onCharacteristicChanged
 * and become messages for mHandler, which updates the views. The flags btconnected and devIsReady
 * are shared by the UI thread, BLE callbacks, the probe thread and the send timer, and they gate
 * both sending and drawing.
 */
package com.lannenix.xulibin.smartwheelchair;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements View.OnTouchListener{
    public static final String TAG = "Wheelchair";
    private Button btnPower, btnSpeaker;
    private LinearLayout llTouch;
    private ImageView ivCvtest;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    /**
     * Joystick geometry in bitmap and touch pixels. The centre is (width/2, width/2), so the pad
     * is a square sized by the screen width. cicle_r is 3/5 of cicle_x. cicle_d is the finger's
     * distance from the centre, clamped to cicle_r during moves.
     */
    private double cicle_x,cicle_y,cicle_r,cicle_d;
    /**
     * Half the knob image size, subtracted from a point so the knob bitmap is drawn centred on it.
     */
    private int mPointOffset;
    /**
     * Values sent in each MOVE command: cicle_angel in degrees (1..360 after mapping, or 0 when
     * stopped) and cicle_percent in 0..100.
     */
    private int cicle_angel,cicle_percent;
    /**
     * Where the knob is drawn; it is reset to the centre on release.
     */
    private double dot_x,dot_y;
    /**
     * Far end of the green direction line, always 0.7 * cicle_x from the centre whatever the
     * finger distance.
     */
    private double dot_line_x,dot_line_y;
    private double cicle_k;
    /**
     * True while a finger is pressing inside the pad. The send task turns every command into a
     * zero MOVE once this goes false.
     */
    private boolean touchFlag = false;
    private static final long SCAN_PERIOD = 10000;
    private static final long CONNECT_PERIOD = 10000;
    private HandlerForBT mbtHandler;
    private BluetoothLeScanner scanner = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Counts probe writes after BT_CONNECTED; the probe loop stops at 10.
     */
    private int try_times = 0;
    /**
     * Set by onPause and by a forced reconnect, and cleared by a new press on the pad. While it is
     * set the send timer sends only zero moves.
     */
    private boolean interruptFlag = false;
    /**
     * Set in onDestroy so that a late BT_CONNECT_FAIL message does not try to show a dialog.
     */
    private boolean mViewDestory = false;
    /**
     * Set when the device acknowledges a stop. While it is true the send timer skips writing, and
     * it is cleared again by a new press or a start acknowledgement.
     */
    private boolean wheelchairFlagStoped = false;
    private boolean btconnected = false;
    /**
     * Set only by a RP#MOVEP1 or RP#CHECK reply. The pad accepts presses, and the active images
     * are drawn, only while this is true.
     */
    private boolean devIsReady = false;
    /**
     * Guards connectLeDevice against overlapping attempts until its own 10 s timeout clears it.
     */
    private boolean btconnectting = false;
    private boolean speakerenable = false;
    private  boolean scannning = false;
    /**
     * Third MOVE field: 0 when stopped, 1 on the first tick after a stop, 2 on later ticks.
     */
    private int moveStatus = 0;
    /**
     * Address of the chosen device. Once it is non-null, onResume reconnects to it directly
     * instead of searching, and the scan timeout no longer reports failure.
     */
    private String deviceaddr = null;
    private Timer sendDataTimer = null;
    /**
     * Every outgoing command must end with CRLF; the device's replies end with it too, as the
     * strings compared in onCharacteristicChanged show.
     */
    public final static String ATCMDEND = "\r\n";//结束符
    IntentFilter intentFilter;
    BlePairRequestReceiver blePairRequestReceiver;
    BluetoothDevice btDevice;
    /**
     * Full command strings for the three SOS slots. They are kept because slots 2 and 3 are sent
     * later, from the notification callback, each after the previous slot is acknowledged.
     */
    private String sosnum1,sosnum2,sosnum3;
    private ProgressBar pgb_connect;
    /**
     * Both handlers are created in onCreate on the main thread, so the scan and connect timeouts
     * posted to them run on the UI thread.
     */
    Handler mHandler_ble_scan;
    Handler mHandler_ble_connect;
    /**
     * Chooses between mipmap images below Android O and drawable images from O on. Every image
     * switch in this class branches on it.
     */
    private int sdk_version = Build.VERSION.SDK_INT;

    static public String UUID_EWHEELCHAIR_READ = "00010203-0405-0607-0809-0a0b0c0d2b10";
    /**
     * These characteristic handles are static, so they outlive one activity instance. They stay
     * null until displayGattServices fills them, and WriteCharX does nothing for a null handle.
     */
    static BluetoothGattCharacteristic gattCharacteristic_ewhilechair_read;
    static public String UUID_EWHEELCHAIR_WRITE = "00010203-0405-0607-0809-0a0b0c0d2b11";
    static BluetoothGattCharacteristic gattCharacteristic_ewhilechair_write;
    static public String UUID_CHAR6 = "0000fff6-0000-1000-8000-00805f9b34fb";
    static BluetoothGattCharacteristic gattCharacteristic_char6;
    private BluetoothLeClass mBLE;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final String DEVICE_NAME = "iWheelchair";
    /**
     * Message codes handled by mHandler. WIFI_CONFIGURE is also the request code for both settings
     * screens started from the menu.
     */
    public static final int WIFI_CONFIGURE = 1;
    public static final int SOS_SETTING = 3;
    public static final int BT_CONNECTED = 4;
    public static final int BT_CONNECT_FAIL = 5;
    public static final int MAIN_TOAST = 6;
    public static final int BT_DISCONNECT = 7;
    public static final int DEVICE_READY =2;
    public static final String TOAST = "TOAST";


    /**
     * Registered on mBLE in onCreate and again on menu reconnect. When invoked it hands mBLE's
     * service list to displayGattServices, which ends by posting BT_CONNECTED.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            displayGattServices(mBLE.getSupportedGattServices());
        }
    };

    /**
     * Of these callbacks only onCharacteristicChanged changes state; the read and write callbacks
     * just log.
     */
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG,"BluetoothGattCharacteristic++");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG,"onCharRead "+gatt.getDevice().getName()
                        +" read"
                        +" <<<<:"+characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {
            Log.d(TAG,"onCharWrite "+gatt.getDevice().getName()
                    +" write"
                    +"  >>>>:"+characteristic.getStringValue(0));

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Each reply is compared as a whole string, CRLF included. Any other text, or a reply
            // split across two notifications, is ignored.
            Log.d(TAG,"onCharChanged "+gatt.getDevice().getName()
                    +" change"
                    +" <<<<:"+characteristic.getStringValue(0));
            // Stop acknowledgement. Besides a new press, this is the only place the pad's send timer
            // is cancelled after release. It also marks the device ready, because the connect probe
            // sends a zero MOVE and the device answers it this way.
            if (characteristic.getStringValue(0).equals("RP#MOVEP1\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: stop successs");
                wheelchairFlagStoped = true;
                if (sendDataTimer != null) {
                    sendDataTimer.cancel();
                }
                devIsReady = true;
                Message m;
                m = mHandler.obtainMessage(DEVICE_READY);
                mHandler.sendMessage(m);

            } else if (characteristic.getStringValue(0).equals("RP#MOVET1\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: start successs");
                wheelchairFlagStoped = false;

            } else if (characteristic.getStringValue(0).equals("RP#WIFI0\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: wifi setting faild");
                Message m;
                m = mHandler.obtainMessage(MAIN_TOAST);
                Bundle b = new Bundle();
                b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_wifi_error));
                m.setData(b);
                mHandler.sendMessage(m);

            } else if (characteristic.getStringValue(0).equals("RP#WIFI1\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: wifi setting successs");
                Message m;
                m = mHandler.obtainMessage(MAIN_TOAST);
                Bundle b = new Bundle();
                b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_wifi_succ));
                m.setData(b);
                mHandler.sendMessage(m);

            } else if (characteristic.getStringValue(0).equals("RP#SOSN0,0\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: sos number1 setting faild");
                Message m;
                m = mHandler.obtainMessage(MAIN_TOAST);
                Bundle b = new Bundle();
                b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_sosn_error));
                m.setData(b);
                mHandler.sendMessage(m);

            } else if (characteristic.getStringValue(0).equals("RP#SOSN0,1\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: sos number1 setting successs");
                if (!sendcmdtodevice(sosnum2)) {
                    Message m;
                    m = mHandler.obtainMessage(MAIN_TOAST);
                    Bundle b = new Bundle();
                    b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                    m.setData(b);
                    mHandler.sendMessage(m);
                }

            } else if (characteristic.getStringValue(0).equals("RP#SOSN1,0\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: sos number1 setting faild");
                Message m;
                m = mHandler.obtainMessage(MAIN_TOAST);
                Bundle b = new Bundle();
                b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_sosn_error));
                m.setData(b);
                mHandler.sendMessage(m);

            } else if (characteristic.getStringValue(0).equals("RP#SOSN1,1\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: sos number1 setting successs");
                if (!sendcmdtodevice(sosnum3)) {
                    Message m;
                    m = mHandler.obtainMessage(MAIN_TOAST);
                    Bundle b = new Bundle();
                    b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                    m.setData(b);
                    mHandler.sendMessage(m);
                }

            } else if (characteristic.getStringValue(0).equals("RP#SOSN2,0\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: sos number1 setting faild");
                Message m;
                m = mHandler.obtainMessage(MAIN_TOAST);
                Bundle b = new Bundle();
                b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_sosn_error));
                m.setData(b);
                mHandler.sendMessage(m);

            } else if (characteristic.getStringValue(0).equals("RP#SOSN2,1\r\n")) {
                Log.i(TAG,"onCharacteristicChanged: sos number1 setting successs");
                Message m;
                m = mHandler.obtainMessage(MAIN_TOAST);
                Bundle b = new Bundle();
                b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_sosn_succ));
                m.setData(b);
                mHandler.sendMessage(m);
            } else if (characteristic.getStringValue(0).equals("RP#CHECK\r\n")) {
                devIsReady = true;
                Log.i(TAG,"onCharacteristicChanged: iwheelchiar is ready!");
                Message m;
                m = mHandler.obtainMessage(DEVICE_READY);
                mHandler.sendMessage(m);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }
    };

    /**
     * Legacy scan callback; it forwards every advertisement, named or not, to
     * LemonBleScanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            LemonBleScanCallback(device,  rssi);
        }
    };
    /**
     * Created as a field of the activity on the main thread, so handleMessage runs on the UI
     * thread. BLE callbacks, the probe thread and the send timer all reach the views only through
     * this handler.
     */
    private final Handler mHandler  = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handleMessage: meg.what = " + msg.what);
            switch (msg.what) {
                case WIFI_CONFIGURE:

                    String wifiinfo;
                    wifiinfo = msg.getData().getString("WIFIINFO");

                    Log.d(TAG,"received message from wifi setting: "+wifiinfo);
                    // The toast only reports whether the write was issued. The device's RP#WIFI0
                    // or RP#WIFI1 reply later gives the real outcome.
                    if (!sendcmdtodevice(wifiinfo)) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_device_disconnect), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_device_setting), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case SOS_SETTING:
                    // All three slots are stored before the first is sent, because the next two
                    // are sent from onCharacteristicChanged as acknowledgements arrive.
                    sosnum1 = msg.getData().getString("SOSINFO1");
                    sosnum2 = msg.getData().getString("SOSINFO2");
                    sosnum3 = msg.getData().getString("SOSINFO3");

                    Log.d(TAG,"received message from sos setting:"+sosnum1);
                    Log.d(TAG,"received message from sos setting:"+sosnum2);
                    Log.d(TAG,"received message from sos setting:"+sosnum3);
                    if (!sendcmdtodevice(sosnum1)) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_device_disconnect), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_device_setting), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case BT_CONNECTED:
                    // Once the link is up, a worker thread sends a zero MOVE every 500 ms, at most
                    // 10 times (about 5 s), until devIsReady turns true. The thread keeps these
                    // sleeps off the UI thread. If no ready reply arrives, connectLeDevice's 10 s
                    // timeout later reports failure.
                    btconnected = true;
                    new Thread()
                    {
                        @Override
                        public void run() {
                            // Reset on each BT_CONNECTED, so every connection gets a fresh budget
                            // of 10 probes.
                            try_times = 0;
                            while (devIsReady == false && try_times < 10) {
                                try_times++;

                                if (!sendcmdtodevice("AT#MOVE0,0,0\r\n")) {
                                    Message m;
                                    m = mHandler.obtainMessage(MAIN_TOAST);
                                    Bundle b = new Bundle();
                                    b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                                    m.setData(b);
                                    mHandler.sendMessage(m);
                                }

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    break;

                // The device answered, so the buttons and pad switch to their active images and
                // the knob is redrawn at the centre.
                case DEVICE_READY:

                    if (sdk_version < Build.VERSION_CODES.O) {
                        btnPower.setBackgroundResource(R.mipmap.btn_power_active);
                        btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_active);
                        ivCvtest.setBackgroundResource(R.mipmap.controller_active);
                    } else {
                        btnPower.setBackgroundResource(R.drawable.btn_power_active);
                        btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_active);
                        ivCvtest.setBackgroundResource(R.drawable.controller_active);
                    }
                    // CLEAR mode wipes every pixel of mBitmap to transparent, so no earlier knob
                    // or line remains before the redraw.
                    mCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                    if (sdk_version < Build.VERSION_CODES.O) {
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_controller_point_active), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                    } else {
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_active), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                    }
                    ivCvtest.setImageBitmap(mBitmap);
                    pgb_connect.setVisibility(View.INVISIBLE);

                    break;

                // Posted by the scan timeout or the connect timeout. Both flags are cleared and
                // the spinner is hidden; the dialog is skipped once onDestroy has run.
                case BT_CONNECT_FAIL:
                    btconnected = false;
                    devIsReady = false;
                    pgb_connect.setVisibility(View.INVISIBLE);
                    if (mViewDestory == false) {
                        Log.i(TAG,"handleMessage: BT_CONNECT_FAIL++");
                        showConnectResult();
                    }
                    break;

                case MAIN_TOAST:
                    String toast;
                    toast = msg.getData().getString("BTINFO");
                    Toast.makeText(getApplicationContext(),  toast, Toast.LENGTH_SHORT).show();

                    break;

                // Resets both flags and redraws the disabled images with the knob at the centre,
                // leaving the pad inert until a new ready reply.
                case BT_DISCONNECT:
                    btconnected = false;
                    devIsReady = false;
                    mCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                    if (sdk_version < Build.VERSION_CODES.O) {
                        btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_disable);
                        btnPower.setBackgroundResource(R.mipmap.btn_power_disable);
                        ivCvtest.setBackgroundResource(R.mipmap.controller_disable);
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_controller_point_disable), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                    } else {
                        btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_disable);
                        btnPower.setBackgroundResource(R.drawable.btn_power_disable);
                        ivCvtest.setBackgroundResource(R.drawable.controller_disable);
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_disable), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                    }

                    ivCvtest.setImageBitmap(mBitmap);

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The horn command goes out on every press, because sendcmdtodevice checks only btconnected;
     * the pressed image is shown only when the device is ready. Returning false lets the button's
     * own touch handling run, which keeps later events of the gesture coming here.
     */
    private View.OnTouchListener mySpeakerTouchClickLiscener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    speakerenable = true;
                    if (devIsReady) {
                        if (sdk_version < Build.VERSION_CODES.O) {
                            btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_pressed);
                        } else {
                            btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_pressed);
                        }
                    }
                    if (!sendcmdtodevice("AT#HORN1\r\n")) {
                        Message m;
                        m = mHandler.obtainMessage(MAIN_TOAST);
                        Bundle b = new Bundle();
                        b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                        m.setData(b);
                        mHandler.sendMessage(m);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    speakerenable = false;
                    // Switching off is delayed 300 ms and happens only if no new press has set
                    // speakerenable since. A quick re-press within that window keeps the horn on
                    // without sending HORN0.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            if (!speakerenable) {
                                if (!sendcmdtodevice("AT#HORN0\r\n")) {
                                    if (sdk_version < Build.VERSION_CODES.O) {
                                        btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_disable);
                                    } else {
                                        btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_disable);
                                    }
                                    Message m;
                                    m = mHandler.obtainMessage(MAIN_TOAST);
                                    Bundle b = new Bundle();
                                    b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                                    m.setData(b);
                                    mHandler.sendMessage(m);
                                } else {
                                    if (sdk_version < Build.VERSION_CODES.O) {
                                        btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_active);
                                    } else {
                                        btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_active);
                                    }
                                }
                            }
                        }
                    }, 300);
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }

            return false;
        }

    };

    /**
     * Pressing only changes the image, and only when connected. Releasing always tries to send
     * POFF and shows the disabled or active image depending on whether the write could be issued.
     */
    private View.OnTouchListener myPowerTouchClickLiscener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (btconnected == true) {
                        if (sdk_version < Build.VERSION_CODES.O) {
                            btnPower.setBackgroundResource(R.mipmap.btn_power_pressed);
                        } else {
                            btnPower.setBackgroundResource(R.drawable.btn_power_pressed);
                        }

                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!sendcmdtodevice("AT#POFF\r\n")) {
                        if (sdk_version < Build.VERSION_CODES.O) {
                            btnPower.setBackgroundResource(R.mipmap.btn_power_disable);
                        } else {
                            btnPower.setBackgroundResource(R.drawable.btn_power_disable);
                        }
                        Message m;
                        m = mHandler.obtainMessage(MAIN_TOAST);
                        Bundle b = new Bundle();
                        b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                        m.setData(b);
                        mHandler.sendMessage(m);
                    } else {
                        if (sdk_version < Build.VERSION_CODES.O) {
                            btnPower.setBackgroundResource(R.mipmap.btn_power_active);
                        } else {
                            btnPower.setBackgroundResource(R.drawable.btn_power_active);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }

            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the reflective change is made before the first layout is
        // shown.
        closeDetectedProblemApiDialog();
        setContentView(R.layout.activity_main);

        btnPower = findViewById(R.id.btn_power);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnPower.setOnTouchListener(myPowerTouchClickLiscener);
        btnSpeaker.setOnTouchListener(mySpeakerTouchClickLiscener);

        llTouch = findViewById(R.id.ll_touch);
        ivCvtest = findViewById(R.id.iv_cvtest);
        llTouch.setOnTouchListener(this);

        pgb_connect = findViewById(R.id.progressBar);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        Log.d(TAG, "onCreate: dm.xdpi "+dm.xdpi+"  dm.ydpi"+dm.ydpi);
        // Integer division, then widening to double: for a 1080 px wide screen the centre is (540,
        // 540) and cicle_r is 324. For an odd 1081 px width the centre is still 540.
        cicle_x = dm.widthPixels/2;
        cicle_y = dm.widthPixels/2;
        cicle_r = cicle_x*3.0/5.0;
        // The controller image is forced to a widthPixels square, matching mBitmap, so the same
        // pixel coordinates are used for drawing and for reading touches on llTouch.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ivCvtest.getLayoutParams());
        layoutParams.height=dm.widthPixels;
        layoutParams.width=dm.widthPixels;
        ivCvtest.setLayoutParams(layoutParams);

        mPointOffset = getPointOffset(dm.densityDpi);

        Log.d(TAG, "onCreate: screendpi="+dm.densityDpi+" widthPixels="+dm.widthPixels+" heightPixels="+dm.heightPixels);
        // Off-screen bitmap that every redraw paints into. It is then pushed to ivCvtest with
        // setImageBitmap.
        mBitmap = Bitmap.createBitmap(dm.widthPixels, dm.widthPixels, Bitmap.Config.ARGB_8888);
        mCanvas=new Canvas(mBitmap);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.GREEN);
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (sdk_version < Build.VERSION_CODES.O) {
            llTouch.setBackgroundResource(R.mipmap.background);
            ivCvtest.setBackgroundResource(R.mipmap.controller_disable);
            btnPower.setBackgroundResource(R.mipmap.btn_power_disable);
            btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_disable);
            mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_controller_point_disable), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
        } else {
            llTouch.setBackgroundResource(R.drawable.background);
            ivCvtest.setBackgroundResource(R.drawable.controller_disable);
            btnPower.setBackgroundResource(R.drawable.btn_power_disable);
            btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_disable);
            mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_disable), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
        }
        ivCvtest.setImageBitmap(mBitmap);

        mbtHandler = new HandlerForBT(mHandler);
        mHandler_ble_scan = new Handler();
        mHandler_ble_connect = new Handler();
        // Pairing-request receiver; it must stay registered until the unregisterReceiver call in
        // onDestroy.
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        blePairRequestReceiver = new BlePairRequestReceiver();
        registerReceiver(blePairRequestReceiver, intentFilter);
        // Asks for any missing permissions without waiting; the code below runs whether or not
        // they are granted.
        checkPermissions(this,this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity finishes and returns early, so nothing below runs with a
        // null adapter.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "ble not support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.i(TAG,"onCreate:mBluetoothAdapter.enable() ");
        // Turns the radio on without asking the user. The switch is asynchronous, so isEnabled may
        // still be false when onResume runs right after.
        mBluetoothAdapter.enable();
        mBLE = new BluetoothLeClass(this);
        // If initialization fails the activity finishes, but the remaining lines still run; the
        // listeners are attached only on success.
        if (!mBLE.initialize()) {
            Log.e(TAG, "Unable to initialize Bluetooth");
            finish();
        } else {
            Log.i(TAG,"onCreate: set on service listener");
            mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
            mBLE.setOnDataAvailableListener(mOnDataAvailable);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

    }

    /**
     * A null list returns without posting BT_CONNECTED, so the connect timeout ends up reporting
     * failure.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            gattService.getType();
            Log.e(TAG, "-->includedServices size:"
                    + gattService.getIncludedServices().size());
            Log.e(TAG, "-->service uuid:" + gattService.getUuid());

            // -----Characteristics-----//
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                Log.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
                byte[] data = gattCharacteristic.getValue();
                if (data != null && data.length > 0) {
                    Log.e(TAG, "---->char value:" + new String(data));
                }

                // UUID.toString yields lowercase hex and the constants are lowercase, so plain
                // equals matches. A handle is replaced whenever a later service carries the same
                // UUID.
                if (gattCharacteristic.getUuid().toString().equals(UUID_EWHEELCHAIR_WRITE)) {
                    gattCharacteristic_ewhilechair_write = gattCharacteristic;
                    Log.i(TAG,"displayGattServices: found ewheelchair write service");
                }

                if (gattCharacteristic.getUuid().toString().equals(UUID_EWHEELCHAIR_READ)) {
                    Log.i(TAG,"displayGattServices: found ewheelchair read service");
                    gattCharacteristic_ewhilechair_read = gattCharacteristic;
                    // Enabling notifications on this characteristic is what routes device replies
                    // into onCharacteristicChanged. Without it the probe never sees a ready reply.
                    mBLE.setCharacteristicNotification(gattCharacteristic,true);
                }

                if (gattCharacteristic.getUuid().toString().equals(UUID_CHAR6)) {
                    Log.i(TAG,"displayGattServices: found UUID_CHAR6 service!!");
                    gattCharacteristic_char6 = gattCharacteristic;
                    mBLE.setCharacteristicNotification(gattCharacteristic,true);
                }
            }
        }

        // Holds BT_CONNECTED back by 300 ms, blocking whichever thread delivered the discovery
        // callback.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Message m;
        m = mHandler.obtainMessage(BT_CONNECTED);
        Bundle b = new Bundle();
        b.putString(DEVICE_NAME, DEVICE_NAME);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, padded with a leading
     * zero. For example {0x0A, (byte)0xFF} gives "0aff". A null or empty array returns null rather
     * than "".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads two characters per byte, so an odd final character is dropped. For example "0aff"
     * gives {10, -1}. Non-hex text throws NumberFormatException, and "" gives an empty array.
     */
    public static byte[] hexStrToByteArray(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new byte[0];
        }

        byte[] byteArray = new byte[str.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            String subStr = str.substring(2 * i, 2 * i + 2);
            byteArray[i] = ((byte) Integer.parseInt(subStr, 16));
        }
        return byteArray;
    }

    /**
     * Stores the bytes on the characteristic and asks mBLE to write it. The write's outcome is not
     * checked, so callers cannot tell whether it succeeded.
     */
    public void WriteCharX(BluetoothGattCharacteristic charX, byte[] data) {
        if (charX != null) {
            charX.setValue(data);
            mBLE.writeCharacteristic(charX);
        }
    }

    public void ReadCharX(BluetoothGattCharacteristic charX) {
        if (charX != null) {
            mBLE.readCharacteristic(charX);
        }
    }

    /**
     * The spinner shows only when not yet connected and the radio is on. If the radio is off, the
     * enable request is started and the search still continues. With the radio off, the bonded set
     * is empty and scanLeDevice declines to scan, so no timeout or failure dialog follows. The
     * first bonded device whose name equals DEVICE_NAME is connected directly; otherwise a scan
     * starts.
     */
    public void StartToConnectBTDevice(){

        if (btconnected == false) {
            if (mBluetoothAdapter.isEnabled()) {
                pgb_connect.setVisibility(View.VISIBLE);
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.i(TAG,"StartToConnectBTDevice: pairedDevices.size="+pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.d(TAG,"device.getName() ="+device.getName()+" " +device.getAddress());
                if ((device.getName() != null) && (device.getName().equals(DEVICE_NAME))) {
                    Log.d(TAG,"onCreate: Found Iwheelchiar device on getBondedDevices!!!");
                    deviceaddr = device.getAddress();
                    connectLeDevice(deviceaddr);
                    return;
                }
            }
        }

        scanLeDevice(true);
    }
    /**
     * A call made while an attempt is pending is dropped. The single timeout checks readiness, not
     * the link: if the link comes up at 2 s but no ready reply arrives, BT_CONNECT_FAIL is still
     * posted at 10 s.
     */
    private void connectLeDevice(String addr) {
        if (btconnectting == true) {
            return;
        }
        btconnectting = true;
        mBLE.connect(addr);
        mHandler_ble_connect.postDelayed(new Runnable() {
            @Override
            public void run() {
                btconnectting = false;
                if ((!devIsReady) ) {
                    Log.i("test","sending message from connect thread!!");
                    Message m;
                    m = mHandler.obtainMessage(BT_CONNECT_FAIL);
                    Bundle b = new Bundle();
                    b.putString(TOAST, "连接失败");
                    m.setData(b);
                    mHandler.sendMessage(m);
                }


            }
        }, CONNECT_PERIOD);
    }
    /**
     * A scan starts only when none is running, no link is up and the radio is on; any other call,
     * including enable=false, stops the legacy scan. The posted timeout is not removed when the
     * scan stops early. It still runs, stops the scan again, and reports failure only if
     * deviceaddr is still null.
     */
    private void scanLeDevice(final boolean enable) {

        if (enable && (scannning == false) && (btconnected == false) && mBluetoothAdapter.isEnabled()) {
            pgb_connect.setVisibility(View.VISIBLE);
            mHandler_ble_scan.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scannning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if ((deviceaddr == null)) {
                        Log.i("test","sending message from scan thread!!");
                        Message m;
                        m = mHandler.obtainMessage(BT_CONNECT_FAIL);
                        Bundle b = new Bundle();
                        b.putString(TOAST, "连接失败");
                        m.setData(b);
                        mHandler.sendMessage(m);
                    }
                }
            }, SCAN_PERIOD);
            // The flag is set before starting, so a second call made during this scan takes the
            // stop branch instead of starting a parallel scan.
            scannning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            scannning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Many advertisers carry no name, and only an exact name match counts. The scan is stopped
     * before connecting; repeat results for the same device are dropped by the btconnectting
     * guard.
     */
    private void LemonBleScanCallback(BluetoothDevice device, int rssi) {

        Log.i(TAG,"LemonBleScanCallback:device address=" + device.getAddress());
        if (device.getName() != null) {
            Log.i(TAG,"onLeScan:device name=" + device.getName() + " addr= "+device.getAddress());
            if (device.getName().equals(DEVICE_NAME)) {
                Log.i(TAG,"LemonBleScanCallback: found ble device,name="+device.getName()+" DEVICE_NAME="+DEVICE_NAME);
                scanLeDevice(false);
                deviceaddr = device.getAddress();
                connectLeDevice(deviceaddr);

            }

        }
    }

    /**
     * The confirm button only logs; the dialog just informs that connecting failed.
     */
    private void showConnectResult() {
        AlertDialog.Builder connectResultBuilder = new AlertDialog.Builder(MainActivity.this);
        connectResultBuilder.setTitle(getApplicationContext().getResources().getString(R.string.alert_dialog_title));
        connectResultBuilder.setMessage(getApplicationContext().getResources().getString(R.string.alert_dialog_message));
        connectResultBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i(TAG,"ENTER CLICK");
            }
        });
        connectResultBuilder.show();
    }

    /**
     * The button opens the system Bluetooth settings screen, where the user can pair the device.
     */
    private void showPairResult() {
        AlertDialog.Builder pairResultBuilder = new AlertDialog.Builder(MainActivity.this);
        pairResultBuilder.setTitle(getApplicationContext().getResources().getString(R.string.toast_pair_info_title));
        pairResultBuilder.setMessage(getApplicationContext().getResources().getString(R.string.toast_pair_info_message));
        pairResultBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.alert_dialog_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent1 = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent1);
            }
        });
        pairResultBuilder.show();
    }
    /**
     * On confirm it forces a reconnect. interruptFlag makes any running send timer send zero
     * moves, the link is dropped, the UI thread sleeps one second, and the whole search starts
     * again. Cancel only logs.
     */
    private void btconnectpromote() {
        AlertDialog.Builder connectResultBuilder = new AlertDialog.Builder(MainActivity.this);
        connectResultBuilder.setTitle(getApplicationContext().getResources().getString(R.string.alert_dialog_title_2));
        connectResultBuilder.setMessage(getApplicationContext().getResources().getString(R.string.alert_dialog_message_2));
        connectResultBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i(TAG,"Force to re-connect the  BLE");
                interruptFlag = true;
                btconnected = false;
                mBLE.disconnect();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                StartToConnectBTDevice();
            }
        });
        connectResultBuilder.setNegativeButton(getApplicationContext().getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i(TAG,"CANCEL CLICK");
            }
        });
        connectResultBuilder.show();
    }

    /**
     * There are three paths: no known address runs the full search, a known address while
     * disconnected reconnects directly, and a live link just redraws the active knob at the
     * centre. The method is synchronized on the activity.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.i(TAG,"onResume: +++++");
        if (deviceaddr == null) {
            StartToConnectBTDevice();
        } else {
            if (btconnected == false) {
                Log.i(TAG,"re connect bledevice");
                connectLeDevice(deviceaddr);
            } else {
                mCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                if (sdk_version < Build.VERSION_CODES.O) {
                    mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_controller_point_active), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                } else {
                    mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_active), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                }
                ivCvtest.setImageBitmap(mBitmap);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG,"onPause: ++++++");
        super.onPause();
        // Makes any running send timer switch to zero moves until the device acknowledges a stop
        // or a new press clears the flag.
        interruptFlag = true;
        // If the horn is still held when the activity pauses, HORN0 is sent and the speaker image
        // reflects whether that write could be issued.
        if (speakerenable) {
            if (!sendcmdtodevice("AT#HORN0\r\n")) {
                if (sdk_version < Build.VERSION_CODES.O) {
                    btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_disable);
                } else {
                    btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_disable);
                }
            } else {
                if (sdk_version < Build.VERSION_CODES.O) {
                    btnSpeaker.setBackgroundResource(R.mipmap.btn_speaker_active);
                } else {
                    btnSpeaker.setBackgroundResource(R.drawable.btn_speaker_active);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"onDestroy: +++");
        super.onDestroy();
        // Set first, so a failure message still queued for mHandler skips its dialog.
        mViewDestory = true;
        unregisterReceiver(blePairRequestReceiver);
        // 释放资源
        if (null != mBLE) {
            Log.i(TAG,"mBLE.disconnect");
            mBLE.disconnect();
            mBLE.close();
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // Cancelling the timer stops further MOVE writes from its thread after the activity is
        // gone.
        if (sendDataTimer != null) {
            sendDataTimer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d(TAG,"onCreateOptionsMenu: ");
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_1:
                Log.d(TAG,"btn_connect click");

                // When the device is already connected and ready, the menu item only shows a
                // notice. Otherwise it rebuilds the adapter reference and the mBLE wrapper before
                // searching again.
                if ((btconnected == true) && (devIsReady == true)) {
                    AlertDialog.Builder alert_dialog_disconnect  = new AlertDialog.Builder(MainActivity.this);
                    alert_dialog_disconnect.setMessage(getApplicationContext().getResources().getString(R.string.alert_dialog_title_2));
                    alert_dialog_disconnect.setPositiveButton(getApplicationContext().getResources().getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.i(TAG,"onClick: donothing !!");

                        }
                    });
                    alert_dialog_disconnect.show();
                    break;
                }
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter = null;
                }
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Toast.makeText(this, "ble not support", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    mBluetoothAdapter.enable();
                }
                // The old wrapper is disconnected and closed before being replaced, and the new
                // one gets both listeners again. Without them, discovery and replies would no
                // longer reach this activity.
                if (mBLE != null) {
                    mBLE.disconnect();
                    mBLE.close();
                    mBLE = null;
                }
                mBLE = new BluetoothLeClass(this);
                if (!mBLE.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                } else {
                    mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
                    mBLE.setOnDataAvailableListener(mOnDataAvailable);
                }

                // If btconnected is still true while devIsReady is false, a bonded match still
                // reconnects, but scanLeDevice refuses to scan.
                StartToConnectBTDevice();

                break;
            case R.id.menu_2:
                Log.d(TAG,"sos_Setting click");
                // The UI language picks the settings screen: a language ending in "zh" opens
                // WifiSetting, and any other opens SOSSetting. Both use the same request code.
                if (isZh(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, WifiSetting.class);
                    startActivityForResult(intent, WIFI_CONFIGURE);
                } else {
                    Intent intent = new Intent(MainActivity.this, SOSSetting.class);
                    startActivityForResult(intent, WIFI_CONFIGURE);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * From Android O on, the offset is half the height of the active knob image. Below O it comes
     * from a fixed table by density: for example 160 dpi gives 36, 320 gives 72, 480 gives 96, and
     * 640 gives 100.
     */
    private int getPointOffset (int screendpi) {
        int biasy = 0;

        if (sdk_version >= Build.VERSION_CODES.O) {

            biasy = (BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_active)).getHeight();
            biasy = biasy/2;
        } else {
            if (screendpi < 140) {
                biasy = 24;
            } else if ((screendpi >= 140) && (screendpi < 200)) {
                biasy = 36;
            } else if ((screendpi >= 200) && (screendpi < 280)) {
                biasy = 48;
            } else if ((screendpi >= 280) && (screendpi < 400)) {
                biasy = 72;
            } else if ((screendpi >= 400) && (screendpi < 560)) {
                biasy = 96;
            } else {
                biasy = 100;
            }
        }
        return  biasy;
    }

    /**
     * If any of the four permissions is missing, all four are requested together with request code
     * 1. This method does not handle the answer.
     */
    public static void checkPermissions(Activity activity, Context context) {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_PRIVILEGED};
        if (!hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The distance is computed for every event first, because DOWN tests it against the radius
        // and MOVE scales by it and then clamps it.
        cicle_d = (Math.sqrt(Math.pow(event.getX()-cicle_x,2)+Math.pow(event.getY()-cicle_y,2)));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the circle, or before the device is ready, starts no timer.
                // Later MOVE events still update angle, percent and knob position, but nothing is
                // sent.
                if ((cicle_d < cicle_r) && (devIsReady)) {
                    interruptFlag = false;
                    wheelchairFlagStoped = false;
                    touchFlag = true;
                    // The timer runs on its own thread. Releasing the finger does not cancel it.
                    // Instead it keeps sending zero MOVE commands until the device's RP#MOVEP1
                    // reply sets wheelchairFlagStoped and cancels the timer, or a new press
                    // replaces it.
                    if (sendDataTimer != null) {
                        sendDataTimer.cancel();
                    }
                    sendDataTimer = new Timer();
                    // Timeline while held: the first tick sends status 1 and later ticks send 2
                    // with the current percent and angle. After release each tick sends
                    // "AT#MOVE0,0,0" plus CRLF every 300 ms until RP#MOVEP1 arrives.
                    TimerTask sendDataTimerTask = new TimerTask(){
                        public void run() {
                            if (moveStatus == 0) {
                                moveStatus = 1;
                            } else {
                                moveStatus = 2;
                            }
                            if (touchFlag == false) {
                                cicle_percent = 0;
                                cicle_angel = 0;
                                moveStatus = 0;
                            }
                            if (interruptFlag) {
                                cicle_percent = 0;
                                cicle_angel = 0;
                                moveStatus = 0;
                            }

                            if (!wheelchairFlagStoped) {
                                if (!sendcmdtodevice("AT#MOVE"+cicle_percent+","+cicle_angel+","+moveStatus+ATCMDEND)) {
                                    Message m;
                                    m = mHandler.obtainMessage(MAIN_TOAST);
                                    Bundle b = new Bundle();
                                    b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                                    m.setData(b);
                                    mHandler.sendMessage(m);
                                }
                            }
                        }
                    };
                    // The first write comes 100 ms after the press and then one every 300 ms, on
                    // the Timer's own thread.
                    sendDataTimer.schedule (sendDataTimerTask, 100, 300);
                }

                break;

            case MotionEvent.ACTION_UP:
                // Clearing touchFlag makes the next timer tick send a zero move, and the knob
                // snaps back to the centre.
                touchFlag = false;
                dot_x = cicle_x;
                dot_y = cicle_y;
                if (devIsReady) {
                    mCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                    if (sdk_version < Build.VERSION_CODES.O) {
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_controller_point_active), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                    } else {
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_active), (float)cicle_x-mPointOffset, (float)cicle_y-mPointOffset, mPaint);
                    }
                    ivCvtest.setImageBitmap(mBitmap);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Worked angles: a finger above the centre gives atan2 -90, so 90. Below gives 90,
                // so 270. Left gives 180. Exactly right gives 0, which becomes 360.
                cicle_k = Math.atan2(event.getY()-cicle_y, event.getX()-cicle_x);
                // Screen y grows downwards, so map to a counter-clockwise angle in 0..360
                cicle_angel = (int) (cicle_k*180/Math.PI);
                if (cicle_angel < 0) {
                    cicle_angel = Math.abs(cicle_angel);
                } else {
                    cicle_angel = 360 - cicle_angel;
                }

                // The line end is projected to a fixed length of 0.7 * cicle_x, so with a 540 px
                // centre the line is 378 px, longer than the 324 px radius. A touch exactly at the
                // centre divides 0 by 0 in doubles and yields NaN rather than throwing.
                dot_line_x = (cicle_x)+(event.getX()-cicle_x)*(cicle_x*7/10)/cicle_d;
                dot_line_y = (cicle_y)+(event.getY()-cicle_y)*(cicle_x*7/10)/cicle_d;
                // Inside the circle the knob follows the finger and a press counts as active.
                // Outside, the knob is projected onto the rim and cicle_d is clamped. For example,
                // with r = 324 a finger 162 px out gives 50 percent, and one 648 px out gives 100
                // with the knob at half its offset.
                if (cicle_d < cicle_r) {
                    touchFlag = true;
                    dot_x = event.getX();
                    dot_y = event.getY();
                } else {
                    dot_x = (cicle_x)+(event.getX()-cicle_x)*cicle_r/cicle_d;
                    dot_y = (cicle_y)+(event.getY()-cicle_y)*cicle_r/cicle_d;
                    cicle_d = cicle_r;
                }

                // The cast truncates, so 99.9 percent is sent as 99.
                cicle_percent = (int)((cicle_d/cicle_r)*100);

                // 绘制派一个画布
                if ((event.getX() < cicle_x*2) && (event.getY() < cicle_y*2) && (devIsReady) && (touchFlag)) {
                    mCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                    mCanvas.drawLine((float) cicle_x, (float) cicle_y, (float) dot_line_x, (float) dot_line_y, mPaint);
                    if (sdk_version < Build.VERSION_CODES.O) {
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_controller_point_active), (float) dot_x - mPointOffset, (float) dot_y - mPointOffset, mPaint);
                    } else {
                        mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_controller_point_active), (float) dot_x - mPointOffset, (float) dot_y - mPointOffset, mPaint);
                    }
                    ivCvtest.setImageBitmap(mBitmap);
                }
                break;

            default:
                break;
        }
        // Returning true claims the whole gesture, so MOVE and UP events keep arriving at this
        // listener.
        return true;
    }

    /**
     * Unlike the task built in onTouch, this one sends status 0 whenever the knob sits exactly at
     * the centre; otherwise it steps 0 to 1 to 2 the same way.
     */
    private TimerTask sendDataTimerTask = new TimerTask(){
        public void run() {
            if ((dot_x == cicle_x) && (dot_y == cicle_y)) {
                moveStatus = 0;
            } else if (moveStatus == 0) {
                moveStatus = 1;
            } else {
                moveStatus = 2;
            }
            if (touchFlag == false) {
                cicle_percent = 0;
                cicle_angel = 0;
                moveStatus = 0;
            }
            if (interruptFlag) {
                cicle_percent = 0;
                cicle_angel = 0;
                moveStatus = 0;
            }

            if (wheelchairFlagStoped == false) {
                if (!sendcmdtodevice("AT#MOVE"+cicle_percent+","+cicle_angel+","+moveStatus+ATCMDEND)) {
                    Message m;
                    m = mHandler.obtainMessage(MAIN_TOAST);
                    Bundle b = new Bundle();
                    b.putString("BTINFO",getApplicationContext().getResources().getString(R.string.toast_device_disconnect));
                    m.setData(b);
                    mHandler.sendMessage(m);
                }
            }
        }
    };

    /**
     * Bytes use the platform default charset. The result is false only when btconnected is false;
     * true means the bytes were handed to WriteCharX, which skips a null characteristic without
     * telling the caller. Callers include the UI thread, timer and probe threads, and the
     * notification callback.
     */
    public  boolean sendcmdtodevice(String cmdstr) {
        byte[] data = (cmdstr).getBytes();
        if (btconnected) {

            WriteCharX(gattCharacteristic_ewhilechair_write, data);

        } else {
            Log.d(TAG,"未连接到任何蓝牙设备");
            return false;
        }
        return true;
    }

    /**
     * Runs the same bonded-device search as StartToConnectBTDevice, but only reports whether a
     * match exists, without connecting.
     */
    public boolean isWheelchairBond() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.i(TAG,"StartToConnectBTDevice: pairedDevices.size="+pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.d(TAG,"device.getName() ="+device.getName()+" " +device.getAddress());
                if ((device.getName() != null) && device.getName().equals(DEVICE_NAME)) {
                        Log.d(TAG,"onCreate: Found Iwheelchiar device on getBondedDevices!!!");
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the language code, so "zh" gives true and "en" gives false, whatever the
     * country.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }


    /**
     * Handles only pairing-request broadcasts: it keeps the device in btDevice and logs when its
     * name contains DEVICE_NAME. It does not answer the pairing request.
     */
    class BlePairRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {/*收到此类型的广播*/
                Log.d(TAG, "BlePairRequestReceiver PAIRING_REQUEST");
                btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice.getName().contains(DEVICE_NAME)) {
                    Log.i(TAG,"onReceive: found iWheelchiar PAIRING_REQUEST++++++++++++++++++++++++++++");
                }
            }
        }
    }

    /**
     * From Android P on, it uses reflection to load the PackageParser$Package constructor and make
     * it accessible. It then sets the hidden mHiddenApiWarningShown field of the current
     * ActivityThread to true. Any failure is printed and ignored; below P it returns at once.
     */
    private void closeDetectedProblemApiDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> ctor = clazz.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
            Class<?> clazz2 = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz2.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz2.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
