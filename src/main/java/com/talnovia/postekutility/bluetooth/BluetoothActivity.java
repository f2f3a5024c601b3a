/*
 * Lets the user pick a nearby Bluetooth printer and returns it to the calling activity. Discovery
 * runs through the object from BluetoothConn.getInstance(), whose devices list backs the on-screen
 * list. System broadcasts reach the receiver, which passes matching devices to deviceFound; that
 * method adds new devices or periodically refreshes known ones on the UI thread. A search starts
 * on each onResume through a simulated button click and on pull-to-refresh, and stops on pause or
 * before a tapped item is handled. Tapping a device asks for a name and finishes with type
 * bluetooth, the address and that name as result extras.
 */
package com.talnovia.postekutility.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.cdf.CDFPTKAndroidImpl;
import com.talnovia.postekutility.DropDownRefresh.RefreshableView;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.adapter.MyListAdapter;
import com.talnovia.postekutility.dialog.DialogWindows;

public class BluetoothActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private BluetoothAdapter adapter;
    private Button searchDevices;
    private Button btn_search;
    private ListView bondDevices;
    private ListView Devices;
    private MyListAdapter nAdapter;
    private MyListAdapter mAdapter;
    private RefreshableView refreshableView;
    private long mExitTime;
    private static final int REQUEST_CODE1 = 1001;
    private static final int RESULT_CODE1 = 1002;

    /**
     * Static, so it outlives this activity instance; it is replaced on each onCreate.
     */
    public static CDFPTKAndroid cdf = null;

    private Context context = null;
    /**
     * Shared discovery state. Its devices and devices_addrs lists hold the found printers at
     * matching positions, and search and stopSearch control scanning.
     */
    private BluetoothConn share = BluetoothConn.getInstance();

    /**
     * Counts repeat sightings across all known devices together, not per device; see deviceFound.
     */
    private int theSameCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_layout);
        context = this;

        cdf = new CDFPTKAndroidImpl(this, null);

        searchDevices = findViewById(R.id.searchDevices);
        btn_search = findViewById(R.id.btn_search);
        Devices = findViewById(R.id.unbondDevices);
        refreshableView = findViewById(R.id.refreshable_view);

        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reads share.devices directly, so every change to that list is followed by
        // notifyDataSetChanged on the UI thread.
        mAdapter = new MyListAdapter(share.devices, this, getLayoutInflater());
        Devices.setAdapter(mAdapter);

        Devices.setOnItemClickListener(this);
        btn_search.setOnClickListener(new MyClickListener());

        // Both calls only start system prompts and return at once, so the receiver below is
        // registered whatever the user answers.
        requestPermission();
        turnOnBluetooth();

        // 注册 Receiver 来获取蓝牙设备相关的结果
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        registerReceiver(receiver, intent);
        // Only found-device and discovery-finished broadcasts are subscribed here; onResume adds
        // share's own filter.
        intent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, intent);

        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finishRefreshing is called on both branches, so the pull indicator
                        // closes even when Bluetooth is off.
                        if (!share.bluetoothAdapter.isEnabled()) {//判断蓝牙是否开启了
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.turn_on_bt), Toast.LENGTH_SHORT).show();
                            refreshableView.finishRefreshing();
                        } else {
                            share.search();
                            refreshableView.finishRefreshing();
                        }
                    }
                });
            }
        }, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops first, and the row is read by position before the Bluetooth check.
        share.stopSearch();
        final BluetoothDeviceDetail deviceDetail = share.devices.get(position);
        if (!share.bluetoothAdapter.isEnabled()) {//判断蓝牙是否开启了
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.turn_on_bt), Toast.LENGTH_SHORT).show();
            return;
        }
        final String address = deviceDetail.address;
        final EditText e = new EditText(this);
        // The field starts with a default name the user can edit. If the field is left empty, the
        // user is prompted again instead of a result being returned.
        e.setText("TALNOVIA");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.input_printer_name);
        dialog.setIcon(R.drawable.ico);
        dialog.setView(e);
        dialog.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String name = e.getText().toString();
                if (0 != name.length()) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "bluetooth");
                    intent.putExtra("message", address);
                    intent.putExtra("name", name);
                    // Result code 1 plus the type, message and name extras carry the same three
                    // values a printerDetail holds.
                    setResult(1, intent);
                    finish();
                } else {
                    new DialogWindows(BluetoothActivity.this, (String) getText(R.string.input_printer_name));
                }
            }
        });
        dialog.show();
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        share.stopSearch();
        BluetoothDeviceDetail deviceDetail = share.devices.get(position);
        if (!share.bluetoothAdapter.isEnabled()) {//判断蓝牙是否开启了
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.turn_on_bt), Toast.LENGTH_SHORT).show();
        }
        // A return of 1 from PTK_ConnectBluetooth is treated as failure and shows a toast; any
        // other value opens share.intent.
        if (1 == cdf.PTK_ConnectBluetooth(deviceDetail.address)) {
            Toast.makeText(getApplicationContext(), R.string.connect_fail, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(share.intent);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds rows from share.devices, registers the receiver for share's filter, and starts a
        // new search by clicking btn_search, whose listener calls share.search().
        mAdapter.notifyDataSetChanged();
        registerReceiver(receiver, share.getIntentFilter());
        btn_search.performClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.stopSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter can be null on devices without Bluetooth, since getDefaultAdapter returns null
        // there.
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        unregisterReceiver(receiver);
    }

    //6.0以上请求定位权限
    private void requestPermission() {
        int permissionCheck = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE1);//自定义的code
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A different request code, an empty result (the prompt was interrupted) or a denial sets
        // RESULT_CODE1 for the caller; the activity keeps running either way.
        if (requestCode != REQUEST_CODE1 || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {//这里的requestCode就是上面申请权限时的requestCode,判断返回码是否申请成功
            setResult(RESULT_CODE1);//失败判断
        }
    }

    // 请求打开蓝牙
    private void turnOnBluetooth() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Started without a result callback, so the refresh and item paths check isEnabled
            // themselves.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(intent);
        }
    }

    /**
     * A known address is refreshed only on every 31st repeat sighting: the counter goes from 1 to
     * 31, the check 30 < 31 passes, the counter resets to 0, and the matched row gets the new name
     * and rssi. New addresses are appended instead.
     */
    private void deviceFound(BluetoothDevice device, int rssi) {
        if (0 < share.devices.size() && share.devices_addrs.contains(device.getAddress())) {
            theSameCount++;
            if (30 < theSameCount) {
                theSameCount = 0;
                // Positions in devices_addrs match positions in devices, so this index selects the
                // row to update.
                int index = share.devices_addrs.indexOf(device.getAddress());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDeviceDetail deviceDetail = share.devices.get(index);
                        deviceDetail.setDetail(device.getName(), device.getAddress(), rssi);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This filter repeats the receiver's check, so addDevice only ever gets
                    // addresses containing one of the two accepted fragments.
                    if (device.getAddress().contains("DC:0D:30") || device.getAddress().contains("0F:04")) {
                        share.addDevice(new BluetoothDeviceDetail(device.getName(), device.getAddress(), rssi));
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    //广播接收器，蓝牙设备搜索结果通过该接口返回
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) { //找到设备
                // 得到蓝牙设备
                BluetoothDevice deviceGet = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (deviceGet.getAddress().contains("DC:0D:30") || deviceGet.getAddress().contains("0F:04")) {
                    // 得到接收的信号
                    int rssiGet = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    deviceFound(deviceGet, rssiGet);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//搜索完成
                searchDevices.setText(getResources().getText(R.string.searched));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {//开始搜索
                searchDevices.setText(getResources().getText(R.string.searching));
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {//状态改变的广播
                // no need to do
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond states are only logged; neither the list nor the result changes.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.d("BlueToothTestActivity", "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("BlueToothTestActivity", "完成配对");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d("BlueToothTestActivity", "取消配对");
                    default:
                        break;
                }
            }
        }
    };

    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only btn_search uses this listener, so the switch has a single case.
            switch (v.getId()) {
                case R.id.btn_search:
                    share.search();
                    break;
            }
        }
    }
}
