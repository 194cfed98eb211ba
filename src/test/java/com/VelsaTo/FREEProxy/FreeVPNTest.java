/*
 * Tests the panel at start and what survives a restart: the first fetch, the cache used when the
 * server is down, a picked location kept for under an hour, and the rating and update prompts with
 * the activities their buttons start.
 */
package com.VelsaTo.FREEProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.VelsaTo.FREEProxy.api.ChosenVpnManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FreeVPNTest extends AppTest {
    @Test
    public void startFetchesShowsAndCachesThePanel() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        assertEquals(R.drawable.united_states_flag, flagShown(activity));
        assertEquals(1, ChosenVpnManager.getInstance().getChosenVpnId());
        assertEquals(1, (int) server.hits.get("panel"));
        assertNotEquals("", SettingsStore.getInstance().get("PanelInfo"));
    }

    @Test
    public void panelWithoutServerIdZeroPicksItsFirstServer() throws Exception {
        // Panel ids then run 1 to 4 instead of 0 to 3. The first server must still be chosen, so
        // the choice does not depend on an id of zero.
        server.firstServerId = 1;
        assertEquals(R.drawable.united_states_flag, flagShown(startAndWaitForPanel()));
        assertEquals(1, ChosenVpnManager.getInstance().getChosenVpnId());
    }

    @Test
    public void offlineStartReplaysTheCachedPanel() throws Exception {
        startAndWaitForPanel();
        server.stop();
        ChosenVpnManager.getInstance().setChosenVpnId(-1, false); // a new process
        assertEquals(R.drawable.united_states_flag, flagShown(startAndWaitForPanel()));
        // The count stays 1, so the second start's flag came from the cache, not from a fetch.
        assertEquals(1, (int) server.hits.get("panel"));
    }

    @Test
    public void pickedLocationComesBackWithinTheHourOnly() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        activity.findViewById(R.id.location).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(R.drawable.japan_flag, flagShown(activity));

        ChosenVpnManager.getInstance().setChosenVpnId(-1, false);
        // The next start restores the pick, item 1, Japan with vpn_id 2, from settings.
        assertEquals(R.drawable.japan_flag, flagShown(startAndWaitForPanel()));
        assertEquals(2, ChosenVpnManager.getInstance().getChosenVpnId());

        // The saved time is in seconds. Moving it back exactly 3600 makes the choice an hour old,
        // so the next start falls back to the first server.
        SettingsStore.getInstance().put("CHOOSE_VPN_ID_TIME",
                Long.toString(System.currentTimeMillis() / 1000 - 3600));
        ChosenVpnManager.getInstance().setChosenVpnId(-1, false);
        assertEquals(R.drawable.united_states_flag, flagShown(startAndWaitForPanel()));
    }

    @Test
    public void ratingPromptPostsCommentAndOpensTheStore() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.five_stars_tips), shadowOf(rating).getMessage().toString());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.VelsaTo.FREEProxy",
                shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> server.hits.containsKey("comment"));
        // The wait ends at the first comment post. The pause gives a second post time to arrive,
        // so a count of 1 shows the comment was sent only once.
        Thread.sleep(200);
        assertEquals(1, (int) server.hits.get("comment"));
    }

    @Test
    public void updatePromptOpensTheDownloadUrl() throws Exception {
        // The server now reports an update to an app that sends a lower version code, so the
        // update dialog is the first one shown.
        server.latestVersionCode = 2;
        FreeVPN activity = startAndWaitForPanel();
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.update_available), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url() + "download", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
