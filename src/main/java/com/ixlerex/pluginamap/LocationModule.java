/*
 * Bridges JS calls to LocationHelper and reports each fix through stored uni-app callbacks.
 * getLocation asks PermissionX for fine location; the answer comes back through onResult to
 * onRequestPermissionsResult, which either reports an error or calls beginLocation. trackLocation
 * instead checks SettingCheckUtils and either starts at once or shows a dialog leading to
 * SettingPageActivity, and onActivityResume retries the check after the user returns. Each SDK fix
 * is copied through fastjson into a CustomAMapLocation, given a formatted time and compass
 * direction, then sent to JS. stopLocation tears down the helper and resets every field, after
 * which either mode can start again.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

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
 * uni-app module for one-shot and continuous location. It also receives PermissionX results. Both
 * modes share lastLocation, and options unless a track is running, and isTrackModel decides which
 * path beginLocation takes.
 */
public class LocationModule extends UniModule implements RequestCallback {

    /**
     * Formats fix timestamps for formatTime in the device's default time zone.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private JSONObject options;
    private UniJSCallback uniJSCallbackOnce;
    private UniJSCallback uniJSCallbackAlways;
    /**
     * The fix last sent to JS; in track mode it is the reference point for the spacing test, and
     * it is null before the first fix and after stopLocation.
     */
    private CustomAMapLocation lastLocation;
    /**
     * isTrackModel picks the branch in beginLocation; isTracking is set once a track has started
     * and blocks both a second trackLocation and the resume restart.
     */
    private boolean isTrackModel;
    private boolean isTracking;

    @UniJSMethod(uiThread = true)
    public void getLocation(JSONObject options, UniJSCallback uniJSCallback) {
        isTrackModel = false;
        // A running track keeps its own options, since its listener reads spacing from them.
        if (!isTracking) {
            this.options = options;
        }
        this.uniJSCallbackOnce = uniJSCallback;
        // The host context must be a FragmentActivity for PermissionX; the result is delivered to
        // this object's onResult.
        PermissionX.init((FragmentActivity) mUniSDKInstance.getContext())
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(this);
    }

    @UniJSMethod(uiThread = true)
    public void trackLocation(JSONObject options, UniJSCallback uniJSCallback) {
        // A repeated call only shows a toast; its callback is never invoked and the running track
        // keeps its original options and callback.
        if (isTracking) {
            Toast.makeText(mUniSDKInstance.getContext(), "请勿重复调用trackLocation()方法", Toast.LENGTH_LONG).show();
            return;
        }
        isTrackModel = true;
        this.options = options;
        this.uniJSCallbackAlways = uniJSCallback;
        // Starts only when every setting checks out; otherwise the dialog takes over and
        // onActivityResume tries again later.
        if (SettingCheckUtils.isAllSettingOk(mUniSDKInstance.getContext())) {
            beginLocation();
        } else {
            tip2OpenSetting();
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopLocation() {
        // The helper clears its shared instance here, so the next location call gets brand-new
        // clients.
        LocationHelper.getInstance(mUniSDKInstance.getContext()).stopLocation();
        // Resetting both flags lets a later trackLocation be accepted and stops onActivityResume
        // from restarting a track.
        uniJSCallbackOnce = uniJSCallbackAlways = null;
        lastLocation = null;
        isTrackModel = isTracking = false;
    }

    /**
     * Runs off the UI thread and returns synchronously; -1 means either array is missing or does
     * not hold exactly two numbers.
     */
    @UniJSMethod(uiThread = false)
    public int calcDistance(JSONObject options) {
        JSONArray lngLat1 = options.getJSONArray("lngLat1");
        JSONArray lngLat2 = options.getJSONArray("lngLat2");
        if (lngLat1 == null || lngLat2 == null || lngLat1.size() != 2 || lngLat2.size() != 2) {
            return -1;
        }
        double lng1 = lngLat1.getDoubleValue(0);
        double lat1 = lngLat1.getDoubleValue(1);
        double lng2 = lngLat2.getDoubleValue(0);
        double lat2 = lngLat2.getDoubleValue(1);
        // The cast truncates toward zero, so 1234.9 m becomes 1234, while the helper's -1 failure
        // value stays -1.
        return (int) LocationHelper.getInstance(mUniSDKInstance.getContext())
                .distance(lng1, lat1, lng2, lat2);
    }

    @UniJSMethod(uiThread = true)
    public void openSettingPage() {
        // Opens the system details page for this app, where permissions can be changed by hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
        mUniSDKInstance.getContext().startActivity(intent);
    }

    private void beginLocation() {
        if (isTrackModel) {
            // Both trackLocation and onActivityResume call this, so the flag keeps one track from
            // being started twice.
            if (!isTracking) {
                isTracking = true;
                LocationHelper.getInstance(mUniSDKInstance.getContext())
                        .trackLocation(options, new AMapLocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation aMapLocation) {
                                // The SDK time is replaced by the device clock before copying, so
                                // formatTime shows when the fix arrived.
                                aMapLocation.setTime(System.currentTimeMillis());
                                // Serializing and parsing copies the SDK object's properties into
                                // a CustomAMapLocation that can carry the extra fields.
                                String jsonStr = JSONObject.toJSONString(aMapLocation);
                                // Failed fixes skip the spacing test and are always forwarded,
                                // carrying their error code to JS.
                                boolean isMove = true;
                                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                                    int spacing = options.getIntValue("spacing");
                                    //是否满足移动距离条件
                                    double lng1 = lastLocation == null ? 0 : lastLocation.getLongitude();
                                    // With no previous fix the reference is (0,0), so a first fix
                                    // away from that point normally passes; a missing spacing
                                    // reads as 0.
                                    double lat1 = lastLocation == null ? 0 : lastLocation.getLatitude();
                                    double lng2 = aMapLocation.getLongitude();
                                    double lat2 = aMapLocation.getLatitude();
                                    float distance = LocationHelper.getInstance(mUniSDKInstance.getContext())
                                            .distance(lng1, lat1, lng2, lat2);
                                    // E.g. with spacing 50 and a move of 30 m the fix is dropped
                                    // and lastLocation stays put, so slow drift is measured from
                                    // the last sent fix until it reaches 50 m.
                                    if (distance < spacing) {
                                        isMove = false;
                                    }
                                }
                                if (isMove) {
                                    lastLocation = JSONObject.parseObject(jsonStr, CustomAMapLocation.class);
                                    addDataInLocation();
                                    // invokeAndKeepAlive leaves the callback usable, so each later
                                    // fix reaches the same JS function.
                                    uniJSCallbackAlways.invokeAndKeepAlive(lastLocation);
                                }
                            }
                        });
                //服务启动时显示通知
                String title = null;
                String message = null;
                // Missing or empty texts fall back to the fixed defaults below.
                if (null != options) {
                    title = options.getString("notificationTitle");
                    message = options.getString("notificationContent");
                }
                if (TextUtils.isEmpty(title)) {
                    title = "位置追踪服务";
                }
                if (TextUtils.isEmpty(message)) {
                    message = "正在跟踪你的位置";
                }
                // The notification is attached only after the continuous client has been started.
                LocationHelper.getInstance(mUniSDKInstance.getContext()).openNotify(title, message);
            }
        } else {
            // The one-shot path answers with invoke rather than invokeAndKeepAlive, so each
            // getLocation callback is meant for a single reply.
            LocationHelper.getInstance(mUniSDKInstance.getContext()).onceLocation(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    aMapLocation.setTime(System.currentTimeMillis());
                    String jsonStr = JSONObject.toJSONString(aMapLocation);
                    // This also replaces lastLocation during a running track, so a one-shot fix
                    // becomes the track's next spacing reference.
                    lastLocation = JSONObject.parseObject(jsonStr, CustomAMapLocation.class);
                    addDataInLocation();
                    uniJSCallbackOnce.invoke(lastLocation);
                }
            });
        }
    }

    /**
     * Adds formatTime and a compass direction to lastLocation; any exception is printed and leaves
     * the remaining fields as they were.
     */
    private void addDataInLocation() {
        try {
            Date date = new Date(lastLocation.getTime());
            lastLocation.setFormatTime(df.format(date));
            float bearing = lastLocation.getBearing();
            // North, east, south and west cover 36° sectors and the diagonals 54°; e.g. bearing 45
            // gives 东北, and 0 or 350 give 正北.
            if (bearing <= 18.00 || bearing > 342.00) {
                lastLocation.setDirection("正北");
            }
            if (bearing > 18.00 && bearing <= 72.00) {
                lastLocation.setDirection("东北");
            }
            if (bearing > 72.00 && bearing <= 108.00) {
                lastLocation.setDirection("正东");
            }
            if (bearing > 108.00 && bearing <= 162) {
                lastLocation.setDirection("东南");
            }
            if (bearing > 162.00 && bearing <= 198.00) {
                lastLocation.setDirection("正南");
            }
            if (bearing > 198.00 && bearing <= 252.00) {
                lastLocation.setDirection("西南");
            }
            if (bearing > 252.00 && bearing <= 288.00) {
                lastLocation.setDirection("正西");
            }
            if (bearing > 288.00 && bearing <= 342.00) {
                lastLocation.setDirection("西北");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs when the user returns, for example from the settings page opened by the dialog, and
     * retries a track that could not start.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // 持续定位模式下尚未开始时，回到页面后再次检查设置并开始定位
        if (isTrackModel && !isTracking) {
            if (SettingCheckUtils.isAllSettingOk(mUniSDKInstance.getContext())) {
                beginLocation();
            } else {
                tip2OpenSetting();
            }
        }
    }

    /**
     * Confirm opens SettingPageActivity; cancel reports a permission error to the track callback
     * and then resets the module.
     */
    private void tip2OpenSetting() {
        new DialogHelper((Activity) mUniSDKInstance.getContext())
                .setTitle("提示")
                .setMsg("持续定位需要打开一些权限设置，点击确定前往打开")
                .setRightBtn("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SettingPageActivity.start(mUniSDKInstance.getContext());
                    }
                })
                .setLeftBtn("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CustomAMapLocation aMapLocation = new CustomAMapLocation();
                        aMapLocation.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
                        aMapLocation.setErrorInfo("你拒绝了持续定位所需的权限，请重试");
                        aMapLocation.setDeniedPermissionAndNoAsk(false);
                        // The error is sent before stopLocation because stopLocation clears
                        // uniJSCallbackAlways.
                        uniJSCallbackAlways.invoke(aMapLocation);
                        stopLocation();
                    }
                }).show();
    }

    /**
     * Flattens PermissionX's lists into parallel arrays, granted entries first and then denied;
     * e.g. only fine location denied gives permissions [FINE] and results [DENIED].
     */
    @Override
    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        int length = grantedList.size() + deniedList.size();
        String[] permissions = new String[length];
        int[] grantResults = new int[length];
        int i = 0;
        for (int j = 0; j < grantedList.size(); j++) {
            permissions[i] = grantedList.get(j);
            grantResults[i] = PackageManager.PERMISSION_GRANTED;
            i++;
        }
        i = grantedList.size();
        for (int j = 0; j < deniedList.size(); j++) {
            permissions[i] = deniedList.get(j);
            grantResults[i] = PackageManager.PERMISSION_DENIED;
            i++;
        }
        // This request code is the one onRequestPermissionsResult accepts as its own.
        onRequestPermissionsResult(65670, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The host hands on every permission result of its activity; only onResult's code is ours.
        if (requestCode != 65670) {
            return;
        }
        // Only the first entry is examined, and getLocation requests just ACCESS_FINE_LOCATION.
        // A cancelled request has no entries, and then the real grant state decides too.
        if (permissions.length == 0 || permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The decision rests on the live grant state from ContextCompat, not on the
            // grantResults passed in.
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                CustomAMapLocation customAMapLocation = new CustomAMapLocation();
                customAMapLocation.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
                // Rationale true means the user can still be asked again; false after a denial is
                // reported as denied with no further asking.
                if (((FragmentActivity) mUniSDKInstance.getContext())
                        .shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    customAMapLocation.setErrorInfo("你拒绝了定位权限,请重试");
                    customAMapLocation.setDeniedPermissionAndNoAsk(false);
                } else {
                    customAMapLocation.setErrorInfo("因为你永久拒绝了定位权限，所以需要前往设置页面手动开启");
                    customAMapLocation.setDeniedPermissionAndNoAsk(true);
                }
                // Permission errors from this path go to the one-shot callback, since only
                // getLocation requests through PermissionX.
                uniJSCallbackOnce.invoke(customAMapLocation);
                return;
            }
        }
        // Reached when the permission is granted.
        beginLocation();
    }
}
