package com.ixlerex.pluginamap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the uni-app host's part, and the user's and the device's, under Robolectric: a page, the
 * module registered in the app's assets bound to it, then one step a line. Run on demand:
 * mvn -B test -Dtest=HostExample -Dsteps=FILE (the README lists the steps). The tests drive the
 * same host through step().
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Every answer the module sent to the page, as the page gets it, and how it was sent. */
    public final List<JSONObject> answers = new ArrayList<>();
    public final List<String> answeredBy = new ArrayList<>();
    /** The last call's return value, and the last screen started other than a permission request. */
    public Object returned;
    public Intent lastStarted;
    private FragmentActivity page;
    private UniModule module;
    private Activity front;
    private ActivityController<? extends Activity> screen;
    private AlertDialog lastDialog;
    private Intent permissionRequest;
    private int toasts;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8)) {
            step(line);
        }
    }

    /** Reads the registration from the app's assets, creates the module and binds it to a page. */
    public void start() throws Exception {
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        front = page;
        JSONObject plugin = JSON.parseObject(new String(
                page.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(page);
        System.out.println("module " + plugin.getString("name") + " bound to the page");
    }

    public void step(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        System.out.println("> " + line.trim());
        switch (w[0]) {
            case "call":
                call(w[1], w.length > 2 ? line.trim().split("\\s+", 3)[2] : "{}");
                break;
            case "fix":
                fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3]));
                break;
            case "grant":
            case "deny":
            case "deny-forever":
            case "cancel":
                answerPermission(w[0]);
                break;
            case "result":
                int[] granted = new int[w.length - 2];
                module.onRequestPermissionsResult(Integer.parseInt(w[1]), Arrays.copyOfRange(w, 2, w.length), granted);
                break;
            case "enable":
            case "disable":
                for (int i = 1; i < w.length; i++) {
                    setSetting(w[i], w[0].equals("enable"));
                }
                break;
            case "click":
                ShadowAlertDialog.getLatestAlertDialog()
                        .getButton(w[1].equals("right") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                        .performClick();
                break;
            case "resume":
                module.onActivityResume();
                break;
            case "screen":
                screen = open(lastStarted);
                front = screen.get();
                printTexts(front.getWindow().getDecorView());
                break;
            case "tap":
                front.findViewById(front.getResources().getIdentifier(w[1], "id", front.getPackageName())).performClick();
                break;
            case "back":
                front.onBackPressed();
                System.out.println("left " + front.getClass().getSimpleName() + ": " + front.isFinishing());
                front = page;
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            case "wechat":
                wechat(w[1].equals("pay") ? "WXPayEntryActivity" : "WXEntryActivity");
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    /** Calls the @UniJSMethod by name with the JSON, and a callback where it takes one. */
    private void call(String name, String json) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Object[] args = new Object[method.getParameterCount()];
                if (args.length > 0) {
                    args[0] = JSON.parseObject(json);
                }
                if (args.length > 1) {
                    args[1] = new PageCallback();
                }
                returned = method.invoke(module, args);
                if (method.getReturnType() != void.class) {
                    System.out.println("return " + returned);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    /**
     * The GPS device: hands the fix to each GPS listener, as the location service does, until AMap
     * answers, for 10 s at the most. (Robolectric's simulateLocation posts it through the looper
     * that AMap registered with, and from AMap's second GPS request in a run on, it arrives no more.)
     */
    private void fix(double lng, double lat, float bearing) throws Exception {
        LocationManager manager = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        location.setBearing(bearing);
        location.setAccuracy(5);
        // A receiver's fix counts the satellites it used; AMap takes a fix without them for a mock.
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        int before = answers.size();
        long end = System.currentTimeMillis() + 10000;
        while (answers.size() == before && System.currentTimeMillis() < end) {
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            for (LocationListener listener : shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
                listener.onLocationChanged(location);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (answers.size() == before) {
            System.out.println("no answer");
        }
    }

    /**
     * The user's answer to the pending permission request, handed back the way the system's
     * permission screen returns it to the screen that asked. A cancelled request returns no data.
     */
    private void answerPermission(String answer) {
        if (answer.equals("cancel")) {
            shadowOf(front).receiveResult(permissionRequest, Activity.RESULT_CANCELED, null);
            return;
        }
        String[] permissions = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, answer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : permissions) {
            if (answer.equals("grant")) {
                grant(permission);
            } else {
                shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
            }
        }
        shadowOf(front).receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        if (screen != null && front == screen.get()) {
            screen.pause().resume();
            printTexts(front.getWindow().getDecorView());
        }
    }

    /** A setting turned on or off by the user in the system's screens. */
    private void setSetting(String name, boolean on) {
        switch (name) {
            case "location":
            case "background":
                String permission = name.equals("location")
                        ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                if (on) {
                    grant(permission);
                } else {
                    shadowOf(page.getApplication()).denyPermissions(permission);
                }
                break;
            case "notify":
                shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(on);
                break;
            case "battery":
                shadowOf((PowerManager) page.getSystemService(Context.POWER_SERVICE))
                        .setIgnoringBatteryOptimizations(page.getPackageName(), on);
                break;
            default:
                throw new IllegalArgumentException("unknown setting: " + name);
        }
    }

    /** The user's grant of precise location covers approximate location too, which AMap checks as well. */
    private void grant(String permission) {
        shadowOf(page.getApplication()).grantPermissions(permission,
                permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ? Manifest.permission.ACCESS_COARSE_LOCATION : permission);
    }

    /** Starts a WeChat callback screen by its full name, as WeChat does. */
    private void wechat(String name) throws Exception {
        Intent intent = new Intent().setClassName(page.getPackageName(), page.getPackageName() + ".wxapi." + name);
        boolean declared = page.getPackageManager().resolveActivity(intent, 0) != null;
        Activity activity = open(intent).get();
        System.out.println(name + " declared " + declared + ", finished " + activity.isFinishing()
                + ", result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "ok" : "canceled"));
    }

    /** Creates and shows the screen that an explicit intent names, as the system does. */
    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Prints the toasts, dialogs, started screens and permission requests of the last step. */
    private void report() {
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        Intent intent;
        while ((intent = shadowOf(page.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
                System.out.println("asks for " + Arrays.toString(
                        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else {
                lastStarted = intent;
                System.out.println("started " + (intent.getComponent() != null
                        ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData()));
            }
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The page's side of UniJSCallback: prints each answer as JSON and keeps it. */
    private class PageCallback implements UniJSCallback {

        @Override
        public void invoke(Object data) {
            answer("invoke", data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answer("invokeAndKeepAlive", data);
        }

        private void answer(String how, Object data) {
            String json = JSON.toJSONString(data);
            answers.add(JSON.parseObject(json));
            answeredBy.add(how);
            System.out.println(how + " " + json);
        }
    }
}
