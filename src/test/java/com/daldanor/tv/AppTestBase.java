package com.daldanor.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/**
 * Gives the app a signing certificate as a device would, sets the content stand-in to expect its
 * token and begins behind the activation check (is_activated set here, as the tests alone do).
 */
public abstract class AppTestBase {
    static final String SERVER_1 = "http://panel.example:25461/get.php?username=demo&password=demo";
    static final String SERVER_2 = "http://panel2.example:25461/get.php?username=demo2&password=demo2";
    static final byte[] CERTIFICATE = "daldanor-release-certificate".getBytes();

    protected Context context;
    protected StandIns standIns;
    protected SharedPreferences prefs;

    @Before
    public void setUpApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The slider's endless zoom would otherwise run frame after frame while a test waits.
        android.animation.ValueAnimator.setDurationScale(0);
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        standIns = StandIns.start();
        standIns.token = sha256Hex(CERTIFICATE);
        standIns.refusal = "invalid";
        standIns.files.clear();
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        activate();
    }

    /** Begins behind the activation check; the start command overrides it and stays out. */
    protected void activate() {
        prefs.edit().putBoolean("is_activated", true).apply();
    }

    static String sha256Hex(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The activity that the given one started last, or null. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the list out and gives its item views. */
    static List<View> items(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) views.add(rv.getChildAt(i));
        return views;
    }

    /** Waits for the server dialog of IptvActivity or FunActivity and picks one of its servers. */
    static void chooseServer(Activity activity, int index) {
        waitFor("server dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rv_servers) != null);
        RecyclerView servers = ShadowDialog.getLatestDialog().findViewById(R.id.rv_servers);
        items(servers).get(index).performClick();
        waitFor("content", () -> activity.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
    }

    /** The names on the posters of a list. */
    static List<String> posters(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (View item : items(rv)) names.add(((TextView) item.findViewById(R.id.txt_poster_name)).getText().toString());
        return names;
    }

    /** Every text shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
