/*
 * Stand-in for the device that hosts the app: launches MainActivity under Robolectric with the
 * stand-ins of stubs/ in place, then plays the page's part. Each line typed as the page calls the
 * bridge, such as requestExchangeRate("USD", "CNY"), is called on PandaDevice and what the
 * activity evaluates into the page is printed; chooseImage() opens the page's image picker and
 * back presses Back. An empty line or the end of input closes the app. The tests use its helpers.
 */
package com.jallenia.assets.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jallenia.assets.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public final class PandaHost {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\((.*)\\)\\s*;?");

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(PandaHost.class).wasSuccessful() ? 0 : 1);
    }

    /** Puts the keystore, web services and calendar stand-ins in place, then starts MainActivity. */
    public static MainActivity start() throws Exception {
        AndroidKeyStoreStub.install();
        MarketStubServer.start();
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        return launch();
    }

    /** Starts MainActivity as the launcher does. */
    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The WebView that MainActivity sets as its content. */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a PandaDevice method as the page does, then lets its queued work and answers finish. */
    public static Object call(Activity activity, String method, Object... args) throws Exception {
        Object result = callNow(activity, method, args);
        settle(activity);
        return result;
    }

    /** Calls a PandaDevice method as the page does, leaving any work it queued undone. */
    public static Object callNow(Activity activity, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("PandaDevice");
        // Any public method of the bridge object with this name and argument count can be called,
        // the first one found, unlike a real WebView, which lets the page reach only methods
        // marked @JavascriptInterface.
        for (Method candidate : bridge.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
            candidate.setAccessible(true);
            return candidate.invoke(bridge, args);
        }
        throw new NoSuchMethodException("PandaDevice." + method + " with " + args.length + " arguments");
    }

    /** What the activity last evaluated into the page. */
    public static String lastAnswer(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Work on the activity's single-thread executor is done once a task queued after it has run. */
    public static void settle(Activity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("networkExecutor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(activity);
        if (!executor.isShutdown()) executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
        System.out.println("已启动 " + activity.getPackageName() + "：" + shadowOf(webView).getLastLoadedUrl()
                + "（" + (title.find() ? title.group(1) : "") + "）");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String shown = lastAnswer(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String line;
        while (!activity.isFinishing() && (line = in.readLine()) != null && !line.trim().isEmpty()) {
            String command = line.trim();
            Matcher matcher = CALL.matcher(command);
            try {
                if (command.equals("back")) {
                    activity.onBackPressed();
                } else if (command.equals("chooseImage()")) {
                    chooseImage(activity, in);
                } else if (matcher.matches()) {
                    Object result = call(activity, matcher.group(1), arguments(matcher.group(2)));
                    if (result != null) System.out.println("→ " + result);
                } else {
                    System.out.println("写成页面的调用形式，如 requestExchangeRate(\"USD\", \"CNY\")");
                }
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request != asked) {
                    asked = request;
                    answerPermissions(activity, request, in);
                }
            } catch (Exception error) {
                System.out.println("出错：" + error);
            }
            // Each evaluation is a new string, so a repeated answer is still told apart from the last one shown.
            String script = lastAnswer(activity);
            if (script != null && script != shown) System.out.println("页面收到 " + script);
            shown = script;
        }
        System.out.println(activity.isFinishing() ? "应用已关闭" : "退出");
    }

    private static Object[] arguments(String text) throws Exception {
        JSONArray values = new JSONArray("[" + text + "]");
        Object[] args = new Object[values.length()];
        for (int index = 0; index < args.length; index++) {
            Object value = values.get(index);
            args[index] = value == JSONObject.NULL ? null : value instanceof String || value instanceof Boolean ? value : ((Number) value).intValue();
        }
        return args;
    }

    private static void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request, BufferedReader in) throws Exception {
        System.out.println("应用请求权限 " + Arrays.toString(request.requestedPermissions) + "，允许吗？(y/n)");
        // One y/n line answers every permission in the request alike, unlike Android's own dialog,
        // which lets the user grant or deny each permission separately.
        boolean granted = "y".equalsIgnoreCase(String.valueOf(in.readLine()).trim());
        int[] results = new int[request.requestedPermissions.length];
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(activity);
    }

    private static void chooseImage(Activity activity, BufferedReader in) throws Exception {
        WebView webView = webView(activity);
        boolean shown = shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                uris -> System.out.println("页面收到图片 " + (uris == null ? "无" : Arrays.toString(uris))), null);
        if (!shown) return;
        Intent picker = shadowOf(activity).getNextStartedActivity();
        System.out.println("选择图片（" + picker.getType() + "），输入其 content:// 地址，空行取消：");
        String uri = String.valueOf(in.readLine()).trim();
        Intent data = uri.isEmpty() || uri.equals("null") ? null : new Intent().setData(Uri.parse(uri));
        shadowOf(activity).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
}
