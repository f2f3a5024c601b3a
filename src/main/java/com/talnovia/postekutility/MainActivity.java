/*
 * Hosts three tab screens inside one container view, each picked by its own button, and creates
 * each tab's fragment by reflection from a class name the first time it is opened. Switching hides
 * the visible fragment and adds or shows the chosen one in a single transaction. currIndex holds
 * which slot is visible, and the fragments array caches every created instance. While in the
 * foreground it listens for Wi-Fi supplicant state broadcasts and shows a toast on an
 * authentication error. At start it asks for location and network permissions, and it quits the
 * process on a second back press within two seconds.
 */
package com.talnovia.postekutility;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private Button setting;
    private Button wifiConfig;
    private Button about;
    /**
     * Time of the last back press that showed the exit toast; because it starts at 0, the first
     * press always takes the toast branch.
     */
    private long mExitTime;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Slots follow the order of fragmentName; a null slot means that tab has not been created or
     * restored yet.
     */
    Fragment[] fragments=new Fragment[3];
    /**
     * -1 means no tab is visible, so showFragment then has nothing to hide.
     */
    int currIndex=-1;
    View.OnClickListener add=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(MainActivity.this,addPrinter.class);
            startActivity(intent);
        }
    };
    /**
     * Simple class names under com.talnovia.postekutility.fragment, in tab order. A renamed fragment
     * class must be renamed here as well, or createFragment finds nothing.
     */
    private String[] fragmentName={"Setting","WiFiConfigPortSelect","About"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Holds the UI thread for 250 ms before any setup, which delays the first screen by
            // that much.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The theme has to be set before setContentView; views inflated earlier would use the
        // manifest theme.
        setTheme(R.style.AppTheme);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //软键盘弹出时平移界面，不调整布局大小
        setContentView(R.layout.activity_main);
        requestPermission();
        setting=findViewById(R.id.setting);
        int pictureSize=60;
        int buttonPadding=50;
        Drawable drawable_setting=getDrawable(R.drawable.setting);
        // setCompoundDrawables draws with whatever bounds the drawable already has, so each icon
        // is given a 60 by 60 pixel box here; without setBounds it would be drawn with no size.
        drawable_setting.setBounds(0,0,pictureSize,pictureSize);
        Drawable drawable_wifi=getDrawable(R.drawable.wifi_setting);
        drawable_wifi.setBounds(0,0,pictureSize,pictureSize);
        Drawable drawable_about=getDrawable(R.drawable.about);
        drawable_about.setBounds(0,0,pictureSize,pictureSize);
        // These padding values are raw pixels, 50 on every side, not dp.
        setting.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
        setting.setCompoundDrawables(null,drawable_setting,null,null);
        wifiConfig=findViewById(R.id.wifiConfig);
        wifiConfig.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
        wifiConfig.setCompoundDrawables(null,drawable_wifi,null,null);
        about=findViewById(R.id.about);
        about.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
        about.setCompoundDrawables(null,drawable_about,null,null);
        setting.setOnClickListener(this);
        wifiConfig.setOnClickListener(this);
        about.setOnClickListener(this);
        // A recreated activity (a rotation) gets its tabs back from the system, under the tags given
        // in showFragment: take those, and the one shown, instead of adding new ones over them.
        for (int i=0;i<fragments.length;i++){
            fragments[i]=getSupportFragmentManager().findFragmentByTag(fragmentName[i]);
            if (fragments[i]!=null && !fragments[i].isHidden()) currIndex=i;
        }
        // Always opens on the first tab: if a restored tab other than 0 was visible, it is hidden
        // and tab 0 is shown or created.
        showFragment(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode== KeyEvent.KEYCODE_BACK){
            // Example: with mExitTime at 10000, a press at 11500 comes 1500 ms later, which is not
            // over 2000, so the app exits. A press at 12500 would instead show the toast again and
            // restart the window.
            if (System.currentTimeMillis()-mExitTime>2000){
                Toast.makeText(this,R.string.exit,Toast.LENGTH_SHORT).show();
                mExitTime=System.currentTimeMillis();
            }else {
                finish();
                // finish alone would leave the process running; killProcess ends it right after.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Returning true consumes the back key, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void createFragment(Integer tag){
        // fragmentName[tag] supplies the simple name; for example, tag 1 loads
        // com.talnovia.postekutility.fragment.WiFiConfigPortSelect.
        String name="com.talnovia.postekutility.fragment."+fragmentName[tag];
        try{
            Class<?> cls=Class.forName(name);
            // newInstance needs a public no-argument constructor. On any of the caught exceptions
            // the error is only printed and the slot stays null.
            Fragment fragment=(Fragment) cls.newInstance();
            fragments[tag]=fragment;
        }catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1){
            e1.printStackTrace();
        }
    }

    private void showFragment(Integer tag){
        // The Integer tag is unboxed for this comparison, so picking the tab that is already
        // visible does nothing.
        if (currIndex==tag) return;

        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();//这个不能少

        if (currIndex!=-1){
            // Hiding instead of removing keeps the fragment and its views alive, so switching back
            // finds its state as it was.
            ft.hide(fragments[currIndex]); //隐藏fragment对象，要与显示重复使用
        }
        //这个必须要
        if (fragments[tag]==null){
            createFragment(tag); //调用反射绑定fragment类名对应的文件
            // The tag is the class's simple name, which onCreate passes to findFragmentByTag to
            // pick the tab up again after recreation.
            ft.add(R.id.fragment,fragments[tag],fragmentName[tag]);  //设置当前fragment占据的位置id及切换至哪个fragment
        }else {
            ft.show(fragments[tag]);
        }
        // commit only schedules the transaction to run later, while currIndex changes at once.
        currIndex=tag;
        ft.commit();//这个不能少
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The receiver is registered here and removed in onPause, so toasts appear only while this
        // screen is in the foreground. The two calls must stay paired, because unregistering a
        // receiver that is not registered throws.
        registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("收到广播","");
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
                // When the extra is missing, the default 123 comes back; it is not
                // ERROR_AUTHENTICATING, so no toast appears.
                int errorCode=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,123);
                if (errorCode==WifiManager.ERROR_AUTHENTICATING){
                    Toast.makeText(context,"密码错误",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private static final int REQUEST_CODE1=1001;
    private void requestPermission(){
        //判断手机版本，如果是6.0以上再进行动态申请权限
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Each missing permission is requested in its own call, all with request code 1001, in
            // the order they are checked here.
            int permission=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            Log.e("是否有权限：",permission+"");
            if (permission!= PackageManager.PERMISSION_GRANTED){ //判断是否拥有权限
                //没有权限，开始申请（参数1：权限列表，参数2：请求码）
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_CODE1);
            }
            int permissionANS=checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            Log.e("ANS是否有权限",permissionANS+"");
            if (permissionANS!= PackageManager.PERMISSION_GRANTED){ //判断是否拥有权限
                requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE},REQUEST_CODE1);
            }
            int permissionAWS=checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
            Log.e("AWS是否有权限：",permissionAWS+"");
            if (permissionAWS!= PackageManager.PERMISSION_GRANTED){ //判断是否拥有权限
                //没有权限，开始申请（参数1：权限列表，参数2：请求码）
                requestPermissions(new String[]{Manifest.permission.ACCESS_WIFI_STATE},REQUEST_CODE1);
            }
            int permissionAFL=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            Log.e("AFL是否有权限：",permissionAFL+"");
            if (permissionAFL!= PackageManager.PERMISSION_GRANTED){ //判断是否拥有权限
                //没有权限，开始申请（参数1：权限列表，参数2：请求码）
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE1);
            }
            int permissionACL=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            Log.e("ACL是否有权限：",permissionACL+"");
            if (permissionACL!= PackageManager.PERMISSION_GRANTED){ //判断是否拥有权限
                //没有权限，开始申请（参数1：权限列表，参数2：请求码）
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_CODE1);
            }
            int permissionABL=checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            Log.e("ABL是否有权限：",permissionABL+"");
            if (permissionABL!= PackageManager.PERMISSION_GRANTED){ //判断是否拥有权限
                //没有权限，开始申请（参数1：权限列表，参数2：请求码）
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},REQUEST_CODE1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The indices 0, 1 and 2 must match the order of fragmentName and of the fragments slots.
        switch (v.getId()){
            case R.id.setting:
            {
                showFragment(0);
                break;
            }
            case R.id.wifiConfig:
            {
                showFragment(1);
                break;
            }
            case R.id.about:
            {
                showFragment(2);
                break;
            }
        }
    }
}
