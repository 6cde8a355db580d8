/*
 * Detects whether any package from a fixed list is installed or a VPN transport is active, and if
 * so shows a non-cancelable warning dialog and ends the app's own process. findSnifferApps and
 * isVpnActive feed isSnifferActive, which a main-thread Runnable polls after startPeriodicCheck.
 * The isDestroyed flag, set only by stopPeriodicCheck, turns every public check into a no-op, and
 * isBlocked makes sure the block path fires at most once per instance.
 */
package com.daldanor.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class SecurityManager {
    
    /**
     * Used for the package manager, the connectivity service and as the dialog's owner, so it must
     * be able to host an AlertDialog.
     */
    private Context context;
    private boolean isDialogShowing = false;
    /**
     * Bound to the main looper, so every periodic check and the dialog creation run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable periodicCheckRunnable;
    /**
     * Set once when detection first succeeds and never cleared, so later runs of the loop only
     * reschedule themselves.
     */
    private boolean isBlocked = false;
    /**
     * One-way switch: once true, the loop stops and every check returns an empty or false result.
     */
    private boolean isDestroyed = false;
    /**
     * Milliseconds between checks after the first one.
     */
    private static final long CHECK_INTERVAL = 2000; // ✅ 2 ثواني
    
    /**
     * Each entry is matched by exact package lookup, not by prefix, so only these exact names
     * count.
     */
    private static final String[] SNIFFER_PACKAGES = {
        "com.reqable.android",
        "com.llldur",
        "com.guoshi.httpcanary",
        "app.greyshirts.sslcapture",
        "com.emanuelef.remote_capture",
        "com.vivo.doubleinstance",
        "com.lbe.parallel.intl",
        "com.excelliance.multiaccounts",
        "org.radyatama.acc",
        "com.termux",
        "com.termux.boot",
        "com.koushikdutta.superuser",
        "eu.chainfire.supersu",
        "com.topjohnwu.magisk",
        "com.wireguard.android",
        "org.pcap4j.core",
        "com.faseihd.android",
        "com.faseihd",
        "faseihd.android",
        "com.sniffer.app",
        "com.sniffer.capture",
        "com.packetsniffer",
        "com.capture.packet",
        "com.http.canary",
        "com.canary.http",
        "com.sniffer.network",
        "com.network.sniffer",
    };
    
    public SecurityManager(Context context) {
        this.context = context;
    }
    
    // ✅ البحث عن التطبيقات الضارة
    public List<String> findSnifferApps() {
        List<String> foundApps = new ArrayList<>();
        
        if (isDestroyed) return foundApps;
        
        PackageManager pm = context.getPackageManager();
        
        for (String packageName : SNIFFER_PACKAGES) {
            try {
                // Throws NameNotFoundException when the package is absent, so reaching the next
                // line means it is installed; found names keep the array's order.
                pm.getPackageInfo(packageName, 0);
                foundApps.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // التطبيق غير موجود
            }
        }
        
        return foundApps;
    }
    
    // ✅ هل يوجد تطبيق ضار؟
    public boolean hasSnifferApps() {
        if (isDestroyed) return false;
        return !findSnifferApps().isEmpty();
    }
    
    // ✅ هل VPN يعمل؟
    public boolean isVpnActive() {
        if (isDestroyed) return false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            
            // From API 23 the active Network's capabilities are read; older versions fall back to
            // the legacy network type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                    return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            } else {
                if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == android.net.ConnectivityManager.TYPE_VPN) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    // ✅ هل هناك نشاط مشبوه؟
    public boolean isSnifferActive() {
        if (isDestroyed) return false;
        
        // The VPN check runs first and short-circuits, so the package scan only runs when no VPN
        // is found.
        if (isVpnActive()) return true;
        if (hasSnifferApps()) return true;
        
        return false;
    }
    
    // ✅ بدء الفحص الدوري
    public void startPeriodicCheck(final Runnable onBlocked) {
        if (isDestroyed) return;
        // Prevents a second loop from being scheduled while one already exists.
        if (periodicCheckRunnable != null) return;
        
        periodicCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) return;
                
                // With onBlocked running before the dialog, callers can react before the process
                // is ended.
                if (!isBlocked && isSnifferActive()) {
                    isBlocked = true;
                    
                    if (onBlocked != null) {
                        onBlocked.run();
                    }
                    
                    // The lambda passed here runs just before the dialog's own kill, so the
                    // process is ended either way.
                    showSnifferWarningDialog(() -> {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    });
                }
                
                // The same Runnable reposts itself; starting at 500 ms, checks then run at about
                // 2500 ms, 4500 ms and so on until stopped.
                if (!isDestroyed) {
                    handler.postDelayed(this, CHECK_INTERVAL);
                }
            }
        };
        
        handler.postDelayed(periodicCheckRunnable, 500);
    }
    
    // ✅ إيقاف الفحص
    public void stopPeriodicCheck() {
        // Setting the flag before removing callbacks also stops a run already in progress from
        // reposting itself.
        isDestroyed = true;
        if (periodicCheckRunnable != null) {
            handler.removeCallbacks(periodicCheckRunnable);
            periodicCheckRunnable = null;
        }
    }
    
    // ✅ عرض رسالة التحذير
    public void showSnifferWarningDialog(final Runnable onDismiss) {
        // Guards against stacking dialogs if the block path is reached again while one is visible.
        if (isDialogShowing) return;
        if (isDestroyed) return;
        
        // Rescanned here rather than passed in, so the list reflects the state at the moment the
        // dialog is built.
        List<String> foundApps = findSnifferApps();
        
        isDialogShowing = true;
        
        StringBuilder appList = new StringBuilder();
        if (!foundApps.isEmpty()) {
            for (String pkg : foundApps) {
                appList.append("• ").append(getAppNameFromPackage(pkg)).append("\n");
            }
        }
        
        String message;
        // The VPN is queried again independently, so the message can name a VPN, installed apps,
        // or both.
        if (isVpnActive()) {
            message = "⚠️ تم اكتشاف نشاط غير مصرح به على جهازك:\n\n" +
                    "• VPN نشط (قد يستخدم للاعتراض)\n";
        } else {
            message = "⚠️ تم اكتشاف نشاط غير مصرح به على جهازك:\n\n";
        }
        
        if (!foundApps.isEmpty()) {
            message += appList.toString();
        }
        
        message += "\n" +
                "هذه التطبيقات يمكنها سرقة بياناتك وروابط البث.\n\n" +
                "❗ يرجى إغلاق هذه التطبيقات فوراً لضمان أمان حسابك.\n\n" +
                "سيتم إغلاق التطبيق الآن.";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🔒 تطبيق غير مصرح به");
        builder.setMessage(message);
        builder.setPositiveButton("إغلاق التطبيق", (dialog, which) -> {
            dialog.dismiss();
            isDialogShowing = false;
            if (onDismiss != null) onDismiss.run();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        });
        // Without a cancel path, the button is the only way out, and it always ends the process.
        builder.setCancelable(false);
        
        try {
            AlertDialog dialog = builder.create();
            // Throws if the dialog has no window; the catch below then ends the process without
            // showing anything.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Failure to show still runs the callback and exits, so a detection never leaves the
            // app running.
            if (onDismiss != null) onDismiss.run();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
    
    /**
     * Falls back to the raw package name when the label can't be resolved or the instance is
     * destroyed.
     */
    private String getAppNameFromPackage(String packageName) {
        if (isDestroyed) return packageName;
        
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
