/*
 * Exposes location to a uni-app JS page through the AMap-backed LocationHelper, as either a single
 * fix or a continuing track. getLocation and trackLocation store the options and a callback, then
 * request fine location through PermissionX. onResult packs the answer into arrays and feeds
 * onRequestPermissionsResult, which reports a denial, asks for background location when tracking
 * on Android 10+, or calls beginLocation. Tracking also runs a settings chain (openMustSettings,
 * step1, step2) that posts the tracking notification and prompts for notification and
 * battery-optimisation settings, and this chain reruns on each resume. All fields are shared
 * mutable state, and stopLocation resets them.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * amap
 */
@Deprecated
public class LocationModuleOld extends UniModule implements RequestCallback {

    /**
     * Callback for a single fix, used by one plain invoke, so each getLocation call supplies a
     * fresh one.
     */
    private UniJSCallback uniJSCallbackOnce;
    /**
     * Callback for tracking, kept alive across fixes by invokeAndKeepAlive and cleared by
     * stopLocation.
     */
    private UniJSCallback uniJSCallbackAlways;

    /**
     * Decides which callback a permission failure goes to, whether background location is
     * requested, and which branch beginLocation takes; whichever of getLocation or trackLocation
     * ran last sets it.
     */
    private boolean isTrackModel;
    /**
     * Last delivered fix and the reference point for the spacing filter; when it is null, the next
     * successful fix is compared with 0,0.
     */
    private CustomAMapLocation lastLocation;

    /**
     * Turns each fix's millisecond time into local-time text for formatTime.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Read by LocationHelper.trackLocation, by the spacing filter and by step1 for the
     * notification texts; step1 tolerates null here.
     */
    private JSONObject options;

    /**
     * Created lazily in openMustSettings and reused for both prompts, so only one tip dialog
     * exists.
     */
    private DialogHelper settingTipDialog;

    /**
     * True from the start of a track until stopLocation; it refuses a second track and keeps
     * options fixed while a track runs.
     */
    private boolean isTracking;
    /**
     * Whether the tracking notification has been opened; it is reset when notifications are found
     * disabled or tracking stops, so the notification is opened again later.
     */
    private boolean isNotifyed;

    /**
     * 原生发送单次定位
     */
    @UniJSMethod(uiThread = true)
    public void getLocation(JSONObject options, UniJSCallback uniJSCallback) {
        // Clearing the mode makes the permission result and beginLocation take the single-fix
        // path, even while a track is running.
        isTrackModel = false;
        // A running track keeps its own options, since its listener and notification read them.
        if (!isTracking) {
            this.options = options;
        }
        this.uniJSCallbackOnce = uniJSCallback;
        // The answer arrives in onResult, which routes through onRequestPermissionsResult to
        // beginLocation once fine location is granted.
        PermissionX.init(((FragmentActivity) mUniSDKInstance.getContext())) //执行权限的上下文
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(this);
    }

    @UniJSMethod(uiThread = true)
    public void trackLocation(JSONObject options,UniJSCallback uniJSCallback) {
        // A second start is refused with a toast, and the new callback is never invoked.
        if (isTracking) {
            Toast.makeText(mUniSDKInstance.getContext(), "请勿重复调用trackLocation()方法", Toast.LENGTH_LONG).show();
            return;
        }
        isTrackModel = true;
        this.options = options;
        this.uniJSCallbackAlways = uniJSCallback;
        // Only fine location is asked for here; background location is requested afterwards in
        // onRequestPermissionsResult, once fine location is granted.
        PermissionX.init(((FragmentActivity) mUniSDKInstance.getContext())) //执行权限的上下文
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(this);
    }

    @UniJSMethod(uiThread = true)
    public void stopLocation() {
        // Clears every flag after stopping, including isNotifyed, so the next track opens its
        // notification again.
        LocationHelper.getInstance(mUniSDKInstance.getContext()).stopLocation();
        uniJSCallbackAlways = null;
        uniJSCallbackOnce = null;
        lastLocation = null;
        isTrackModel = false;
        isTracking = false;
        isNotifyed = false;
    }

    /**
     * 计算两点之间直线距离
     * 单位：m
     */
    @UniJSMethod(uiThread = false)
    public int calcDistance(JSONObject options) {
        // Each point is a two-element array ordered [longitude, latitude].
        JSONArray jsonArray1 = options.getJSONArray("lngLat1");
        JSONArray jsonArray2 = options.getJSONArray("lngLat2");
        if (jsonArray1 != null && jsonArray2 != null && jsonArray1.size() == 2 && jsonArray2.size() == 2) {
            double lng1 = jsonArray1.getDoubleValue(0);
            double lat1 = jsonArray1.getDoubleValue(1);
            double lng2 = jsonArray2.getDoubleValue(0);
            double lat2 = jsonArray2.getDoubleValue(1);
            // The distance in metres is truncated, not rounded: 123.9 becomes 123.
            return (int) LocationHelper.getInstance(mUniSDKInstance.getContext()).distance(lng1, lat1, lng2, lat2);
        }
        // -1 means either point was missing or did not have exactly two elements.
        return -1;
    }

    @UniJSMethod(uiThread = true)
    public void openSettingPage() {
        SettingPageActivity.start(mUniSDKInstance.getContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The host hands on every permission result of its activity; only onResult's code is ours.
        if (requestCode != 65670) {
            return;
        }

        // A cancelled request has no entries, and then the real grant state decides.
        // onResult puts granted permissions first, so permissions[0] is granted whenever anything
        // was granted.
        if (permissions.length == 0 || permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))// 如果第一个权限是定位权限
        {
            //第一步申请定位权限,申请失败告知
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                // Fine location is still denied, so the page gets a location object carrying the
                // permission error code instead of coordinates.
                CustomAMapLocation location = new CustomAMapLocation();
                location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
                // Right after a request, the rationale flag is true for a plain denial and false
                // for a "don't ask again" denial; in the second case the page is told the user
                // must go to settings.
                if (((FragmentActivity) mUniSDKInstance.getContext()).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(mUniSDKInstance.getContext(), "你拒绝了定位权限,请重试", Toast.LENGTH_SHORT).show();
                    location.setErrorInfo("你拒绝了定位权限,请重试");
                    location.setDeniedPermissionAndNoAsk(false);
                } else {
                    location.setErrorInfo("因为你拒绝了定位权限且不再询问，所以需要前往设置页面手动开启");
                    location.setDeniedPermissionAndNoAsk(true);
                }
                //如果是追踪的
                if (isTrackModel) {
                    // The error goes to whichever callback the current mode stored.
                    uniJSCallbackAlways.invoke(location);
                } else {
                    uniJSCallbackOnce.invoke(location);
                }
                return;
            } else //第二步,申请后台定位权限
            {
                //如果是单次定位,不需要后台定位
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isTrackModel == true) {
                    // 追踪模式需要再申请后台定位权限
                    PermissionX.init(((FragmentActivity) mUniSDKInstance.getContext()))
                            .permissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            .request(this);
                    // Returning here waits for the background answer, which re-enters this method
                    // with that permission in permissions[0] whether it was granted or denied.
                    return;
                }
            }
        }

        //第二次申请后台定位
        if (permissions.length > 0 && permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 第二步(如果未获取后台定位权限,就不执行后面的相关操作)申请后台定位权限,申请失败告知
            CustomAMapLocation location = new CustomAMapLocation();
            // Only the track-mode background request leads here, which is why the tracking
            // callback gets the error. In every other case the code falls through to
            // beginLocation: fine location granted without needing background, or background
            // granted.
            location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            if (((FragmentActivity) mUniSDKInstance.getContext()).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                Toast.makeText(mUniSDKInstance.getContext(), "你拒绝了后台定位权限,请重试", Toast.LENGTH_SHORT).show();
                location.setErrorInfo("你拒绝了后台定位权限,请重试");
                location.setDeniedPermissionAndNoAsk(false);
            } else {
                location.setErrorInfo("因为你拒绝了后台定位权限且不再询问,所以需要前往设置页面将定位权限设置为始终允许");
                location.setDeniedPermissionAndNoAsk(true);
            }
            uniJSCallbackAlways.invoke(location);
        } else {
            //第三步 开始获取数据
            beginLocation();
        }

    }

    @Override
    public void onResult(boolean allGranted, List<String> GrantPermissions, List<String> DeniedPermissions) {
        // Example: granted [] and denied [FINE] give permissions [FINE] and grantResults [DENIED];
        // granted [BACKGROUND] gives [BACKGROUND] and [GRANTED].
        String[] permissions = new String[GrantPermissions.size() + DeniedPermissions.size()];
        int[] grantResults = new int[GrantPermissions.size() + DeniedPermissions.size()];
        int GrantIndex = 0;
        for (int i = 0; i < GrantPermissions.size(); i++) {
            permissions[GrantIndex] = GrantPermissions.get(i);
            grantResults[GrantIndex] = PackageManager.PERMISSION_GRANTED;
            GrantIndex++;
        }
        // Denied entries start right after the granted ones, so both arrays are filled with no
        // gaps.
        int DeniedIndex = GrantPermissions.size();
        for (int i = 0; i < DeniedPermissions.size(); i++) {
            permissions[DeniedIndex] = DeniedPermissions.get(i);
            grantResults[DeniedIndex] = PackageManager.PERMISSION_DENIED;
            DeniedIndex++;
        }
        // Passes the arrays to the same method the host calls, using the request code that method
        // accepts.
        onRequestPermissionsResult(65670, permissions, grantResults);
    }

    private void beginLocation() {
        if (isTrackModel) {
            // Stops a second listener from being registered if a permission result arrives again
            // while a track runs.
            if (isTracking)
                return;
            // 先判断当前设备是否需要开启某些设置
            openMustSettings();
            // Set before the listener is registered, so onActivityResume and later calls already
            // see the track as running.
            isTracking = true;
            LocationHelper.getInstance(mUniSDKInstance.getContext()).trackLocation(options,new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // The fix's own time is replaced with device time, which formatTime and the JS
                    // page then use.
                    aMapLocation.setTime(System.currentTimeMillis());
                    String str = JSONObject.toJSONString(aMapLocation);// 这样写表示能拿到原始字段同时我的自定义字段也可以进行赋值
                    // 防抖距离: 定位成功时, 与上一个点的距离小于设定的水平距离则忽略本次定位
                    if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        // 读取水平距离参数
                        int spacing = options.getIntValue("spacing");
                        // With no previous fix, the origin 0,0 is the reference, so the first fix
                        // is normally farther away than spacing and passes.
                        double prelng = lastLocation == null ? 0 : lastLocation.getLongitude();
                        double prelat = lastLocation == null ? 0 : lastLocation.getLatitude();
                        double newlng = aMapLocation.getLongitude();
                        double newlat = aMapLocation.getLatitude();
                        // Example: with spacing 10 and a new point 6 m from the last, 6 < 10, so
                        // the fix is dropped and lastLocation stays. A missing spacing reads as 0,
                        // and then nothing is dropped.
                        double distance = LocationHelper.getInstance(mUniSDKInstance.getContext()).distance(prelng, prelat, newlng, newlat);
                        // 判断相邻两个点是否大于设定的水平距离,大于才执行
                        if (distance < spacing) {
                            return;
                        }
                    }
                    // Failed fixes skip the filter, still replace lastLocation and reach the page
                    // with their error code.
                    lastLocation = JSONObject.parseObject(str, CustomAMapLocation.class);
                    addDataInLocation();
                    // invokeAndKeepAlive keeps the JS callback usable for the next fix.
                    uniJSCallbackAlways.invokeAndKeepAlive(lastLocation);
                }
            });
        } else {
            // The single fix also becomes lastLocation, so a running track's next spacing check
            // compares against it.
            LocationHelper.getInstance(mUniSDKInstance.getContext()).onceLocation(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    aMapLocation.setTime(System.currentTimeMillis());
                    String str = JSONObject.toJSONString(aMapLocation);// 这样写表示能拿到原始字段同时我的自定义字段也可以进行赋值
                    lastLocation = JSONObject.parseObject(str, CustomAMapLocation.class);
                    addDataInLocation();
                    uniJSCallbackOnce.invoke(lastLocation);
                }
            });
        }

    }

    /**
     * Fills the custom fields of lastLocation: the formatted time and one of eight compass labels
     * taken from the bearing. Cardinal sectors are 36 degrees wide around 0, 90, 180 and 270, and
     * diagonal ones are 54 degrees wide. Example: bearing 30 falls in 18 to 72 and gives 东北; 350
     * or 0 gives 正北.
     */
    private void addDataInLocation() {
        try {
            Date curTime = new Date(lastLocation.getTime());
            lastLocation.setFormatTime(df.format(curTime));
            float direct = lastLocation.getBearing();
            // Only the north sector wraps around 360, hence the OR; each other sector is a plain
            // half-open range.
            if (direct > 342 || direct <= 18) {
                lastLocation.setDirection("正北");
            }
            if (direct > 18 && direct <= 72) {
                lastLocation.setDirection("东北");
            }
            if (direct > 72 && direct <= 108) {
                lastLocation.setDirection("正东");
            }
            if (direct > 108 && direct <= 162) {
                lastLocation.setDirection("东南");
            }
            if (direct > 162 && direct <= 198) {
                lastLocation.setDirection("正南");
            }
            if (direct > 198 && direct <= 252) {
                lastLocation.setDirection("西南");
            }
            if (direct > 252 && direct <= 288) {
                lastLocation.setDirection("正西");
            }
            if (direct > 288 && direct <= 342) {
                lastLocation.setDirection("西北");
            }
        } catch (Exception ex) {
            // A failure is only logged; the fix is still delivered without whichever extra fields
            // were not set yet.
            ex.printStackTrace();
        }
    }

    /**
     * 返回页面,继续校验其他
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // 追踪模式下延迟重新检查设置
        // isTracking covers a running track after getLocation has cleared isTrackModel.
        if (isTrackModel || isTracking) {
            // Posted one second later on the calling thread's looper, so returning from a settings
            // page re-runs the checks and refreshes the prompts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMustSettings();
                }
            }, 1000);
        }
    }

    /**
     * 判断设备是否需要开启某些设置(分情况)
     */
    private void openMustSettings() {
        // The dialog is built once from the host activity; later runs dismiss it first so that a
        // stale prompt is replaced.
        if(settingTipDialog==null){
            settingTipDialog = new DialogHelper((FragmentActivity) mUniSDKInstance.getContext());
        }else{
            settingTipDialog.dismiss();
        }
        // step1 continues to step2 only when notifications are enabled, so the battery prompt
        // waits until the notification prompt is satisfied.
        step1();

    }

    private void step1() {
        // 1、检查定位后台存活情况(通知),通知栏通知权限
        boolean areNotificationsEnabled = NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled(); //应用通知是否开启
        if (areNotificationsEnabled) {
            //当前设备的通知权限引导
            if (isNotifyed == false) {// 只发送一次通知
                // Blank or missing texts fall back to the defaults below, and the notification is
                // opened through LocationHelper once per track.
                String title = null;
                String text = null;
                if (options != null) {
                    title = options.getString("notificationTitle");
                    text = options.getString("notificationContent");
                }
                // 判断如果标题或者文字没给或者空,就赋默认值
                if (TextUtils.isEmpty(title)) {
                    title = "位置追踪服务";// 默认值
                }
                if (TextUtils.isEmpty(text)) {
                    text = "正在跟踪你的位置";
                }
                LocationHelper.getInstance(mUniSDKInstance.getContext()).openNotify(title, text);
                isNotifyed = true;
            }

            step2();
        } else {
            // 判断当前设备是否开启了通知权限,给提示
            isNotifyed = false;
            // With notifications off, isNotifyed has just been cleared so the notification is
            // opened once they are back on; the dialog cannot be cancelled, so the user must
            // confirm it.
            settingTipDialog.setTitle("提示")
                    .setMsg("请打开应用通知权限,提高应用存活率,保障定位效果")
                    .setRightBtn("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            settingTipDialog.dismiss();
                            // 引导用户到应用详情页面
                            try {
                                Intent intent = new Intent();
                                // NEW_TASK lets the start work from a non-activity context; if the
                                // app details page fails to open, the general settings screen is
                                // tried instead.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                                mUniSDKInstance.getContext().startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                mUniSDKInstance.getContext().startActivity(intent);
                            }
                        }
                    }).setCancelable(false)
                    .show();

        }
    }

    private void step2() {
        // 2、Android 6.0 以上系统获取忽略电池优化
        // 判断当前设备是否开启了忽略电池优化权限,没有则创建dialog问询
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
            if (!hasIgnored) {
                // An activity context shows a confirm dialog first; any other context starts the
                // system request screen directly.
                if ((mUniSDKInstance.getContext()) instanceof Activity) {
                    settingTipDialog.setTitle("提示")
                            .setMsg("请将应用加入电池优化白名单,提高应用存活率,保障定位效果")
                            .setRightBtn("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settingTipDialog.dismiss();
                                    try {// 尝试调用系统的设置页面
                                        // The request screen can be missing on some systems; the
                                        // exception is caught and a toast asks the user to handle
                                        // it by hand.
                                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                                        mUniSDKInstance.getContext().startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(mUniSDKInstance.getContext(), "未知系统,请自行手动处理", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setCancelable(false)
                            .show();
                } else {
                    try {// 如果不是activity的context直接尝试调用
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                        mUniSDKInstance.getContext().startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(mUniSDKInstance.getContext(), "未知系统,请自行手动处理", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }


}
