/*
 * Tests the connect path from the button to the tunnel: consent, the started service's extras, and
 * one packet carried out through the encrypted relay and back into the tun. It also covers a
 * VIP-only refusal, the dialog after three failed connects in a row, and the weighted server pick.
 */
package com.VelsaTo.FREEProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@Config(shadows = ConnectTest.ShadowBuilder.class)
public class ConnectTest extends AppTest {
    // the device stand-in: a file for the tun, which establish() gives no other way here
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        static File tun;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The file is opened read-write, so the service's tun reader and writer share one
            // descriptor and its offset.
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void tapConnectsThroughTheEncryptedTunnel() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        Button fab = activity.findViewById(R.id.fab);
        fab.performClick();
        assertEquals(activity.getString(R.string.connecting), fab.getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        // Consent comes as a started activity. Answering it with RESULT_OK runs onActivityResult,
        // which starts the service and sets the label to connected.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.connected), fab.getText().toString());
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("m,1400 a,10.8.0.2,32 r,0.0.0.0,0 d,10.8.0.1", intent.getStringExtra("tun_config"));

        byte[] packet = new byte[60];
        packet[0] = 0x45;
        System.arraycopy(new byte[] {10, 8, 0, 2, 10, 8, 0, 1}, 0, packet, 12, 8);
        ShadowBuilder.tun = File.createTempFile("tun", null);
        Files.write(ShadowBuilder.tun.toPath(), packet);
        ServiceController<FreeVpnService> service =
                Robolectric.buildService(FreeVpnService.class, intent).create().startCommand(0, 0);
        // Reading the 60 bytes moves the shared offset to 60. The echoed packet is therefore
        // written after them, and the file reaches 120 bytes.
        waitFor(() -> ShadowBuilder.tun.length() == 2 * packet.length);
        byte[] written = Files.readAllBytes(ShadowBuilder.tun.toPath());
        assertArrayEquals(packet, Arrays.copyOfRange(written, packet.length, written.length));
        service.destroy();
    }

    @Test
    public void refusedConnectShowsTheReasonAndResetsTheButton() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        activity.findViewById(R.id.location).performClick();
        // Item 2 is Germany, a VIP-only server, which the server refuses to a user who is not VIP.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Button fab = activity.findViewById(R.id.fab);
        fab.performClick();
        waitFor(() -> fab.getText().toString().equals(activity.getString(R.string.tap_to_connect)));
        assertEquals("Germany is for VIP users only", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thirdFailedConnectInARowShowsTheDialog() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        // With the server stopped every connect fails. The test expects the first two to only show
        // the connection_fail toast, hence a count of 2, and the third to show
        // connection_failed_dialog.
        server.stop();
        Button fab = activity.findViewById(R.id.fab);
        for (int i = 0; i < 3; i++) {
            fab.performClick();
            waitFor(() -> fab.getText().toString().equals(activity.getString(R.string.tap_to_connect)));
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.connection_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.connection_failed_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void weightedPickNeverTakesAServerWhoseProbIsZero() {
        // A fixed seed gives the same 1000 picks on each run. Weights 3 and 1 should give index 1
        // about three quarters of them.
        Random random = new Random(1);
        int[] picked = new int[4];
        for (int i = 0; i < 1000; i++) {
            picked[FreeVpnService.pickServer(new int[] {0, 3, 0, 1}, random)]++;
        }
        assertEquals(0, picked[0] + picked[2]);
        assertTrue(picked[1] > picked[3] && picked[3] > 0);
    }
}
