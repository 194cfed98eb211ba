/*
 * Tests buying VIP through the VIP button. An unpaid purchase only shows not_paid and never
 * reaches the pay endpoint. A paid purchase the server accepts makes the user VIP and closes the
 * progress dialog. One the server refuses shows the refusal reason.
 */
package com.VelsaTo.FREEProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.VelsaTo.FREEProxy.api.PanelManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyVipTest extends AppTest {
    @Test
    public void vipButtonBuysThroughBillingAndPay() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        buy(activity, 1);
        assertEquals(activity.getString(R.string.not_paid), ShadowToast.getTextOfLatestToast());
        assertNull(server.hits.get("pay"));

        // Paying and the server's acceptance are both switched on, so the second buy of the
        // twelve-month offer goes through.
        FreeVPN.getBilling().setPaid(true);
        server.acceptPay = true;
        Dialog progress = buy(activity, 1);
        waitFor(() -> PanelManager.getInstance().isVip());
        assertFalse(progress.isShowing());
        assertEquals(1, (int) server.hits.get("pay"));
        assertEquals("true", SettingsStore.getInstance().get("PURCHASED_vip_12month"));
        assertNotNull(FreeVPN.getBilling().purchase("vip_12month")); // consumed, so it can be bought again
    }

    @Test
    public void refusedPayShowsItsReason() throws Exception {
        FreeVPN activity = startAndWaitForPanel();
        FreeVPN.getBilling().setPaid(true);
        Dialog progress = buy(activity, 0);
        waitFor(() -> !progress.isShowing());
        assertEquals("The purchase could not be verified", ShadowToast.getTextOfLatestToast());
        assertFalse(PanelManager.getInstance().isVip());
    }

    /**
     * Offer 0 is the one-month product and 1 the twelve-month one. The returned dialog is the
     * progress dialog only when purchase gave data; after an unpaid click none is shown.
     */
    private static Dialog buy(FreeVPN activity, int offer) {
        activity.findViewById(R.id.vip).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(offer);
        return ShadowDialog.getLatestDialog();
    }
}
