/*
 * Checks the launcher screen: its entries and packages, the intents its buttons start, and the
 * blocking dialog. The dialog is expected when a package such as com.termux is installed or the
 * active network is a VPN. Each test launches MainActivity after setting up the shadow package
 * manager or connectivity state, then inspects the latest dialog.
 */
package com.daldanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    @Test
    public void launcherListsEntriesAndPackagesAndOpensChannels() {
        MainActivity main = launch(MainActivity.class);
        LinearLayout entries = main.findViewById(R.id.packages_container);
        // Five rows are expected, IPTV, two fixed entries and two packages, and the wait ends once
        // all are added.
        waitFor("packages", () -> entries.getChildCount() == 5);
        assertEquals("[IPTV, القنوات المباشرة, مباريات اليوم, باقة الرياضة, باقة المنوعات]", texts(entries).toString());

        main.findViewById(R.id.btn_iptv).performClick();
        assertEquals(IptvActivity.class.getName(), started(main).getComponent().getClassName());
        // Child 3 is the first package; its name and category id travel as extras to
        // ChannelsActivity.
        entries.getChildAt(3).performClick();
        Intent channels = started(main);
        assertEquals(ChannelsActivity.class.getName(), channels.getComponent().getClassName());
        assertEquals("باقة الرياضة", channels.getStringExtra("baqatName"));
        assertEquals("1", channels.getStringExtra("categoryId"));
    }

    @Test
    public void cleanDeviceShowsNoBlockingDialog() {
        launch(MainActivity.class);
        // Lets pending work run, then advances three seconds of looper time, so checks posted with
        // a delay have run before asserting that no dialog appeared.
        waitFor("two checks", () -> true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void snifferAppShowsBlockingDialogNamingIt() {
        PackageInfo sniffer = new PackageInfo();
        sniffer.packageName = "com.termux";
        // Registers a package under that name with the shadow package manager; the dialog text
        // must then name it.
        shadowOf(context.getPackageManager()).installPackage(sniffer);
        launch(MainActivity.class);
        waitFor("blocking dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("com.termux"));
    }

    @Test
    public void activeVpnShowsBlockingDialog() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        // Gives the active network a VPN transport, which the launcher must mention in its dialog
        // text.
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        launch(MainActivity.class);
        waitFor("blocking dialog", () -> ShadowDialog.getLatestDialog() != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("VPN"));
    }
}
