/*
 * Runs the app's single screen. onCreate sets up settings, passes the package info to ApiClient,
 * gives this activity to the panel, chosen-server and payment managers, restores the cached panel
 * and chosen server, and then fetches a new panel. Clicks on the connect, location and VIP views
 * go to those managers. The public methods below let code outside change the button text, flag
 * icon and dialogs. A connect ends in prepareVpnIntent, which gets the user's VPN consent and
 * starts FreeVpnService with the tunnel settings as extras.
 */
package com.VelsaTo.FREEProxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.VelsaTo.FREEProxy.api.ApiClient;
import com.VelsaTo.FREEProxy.api.ChosenVpnManager;
import com.VelsaTo.FREEProxy.api.PanelManager;
import com.VelsaTo.FREEProxy.api.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import billing.Billing;

public class FreeVPN extends Activity {
    /**
     * onVipClick indexes this by the offer picked, so 0 buys the one-month product and 1 the
     * twelve-month one. The order must match the descriptions shown there.
     */
    private static final String[] VIP_PRODUCTS = {"vip_1month", "vip_12month"};
    /**
     * Static so it can be reached through getBilling. Each onCreate replaces it, so it belongs to
     * the activity created last.
     */
    private static Billing billing;
    private Button fab;
    private ImageView location;
    private Intent vpnIntent;

    public static Billing getBilling() {
        return billing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        fab = findViewById(R.id.fab);
        location = findViewById(R.id.location);
        billing = new Billing();
        // Runs first, because SettingsStore.getInstance answers null until init has run.
        SettingsStore.init(this);
        try {
            ApiClient.addAppInfo(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PanelManager.getInstance().setActivity(this);
        ChosenVpnManager.getInstance().setActivity(this);
        PaymentManager.getInstance().setActivity(this);
        // The cached panel and saved choice are loaded before the network fetch, so the screen can
        // fill even when that fetch fails.
        PanelManager.getInstance().loadCachedPanel();
        ChosenVpnManager.getInstance().restoreChosenVpn();
        PanelManager.getInstance().fetchPanel(false, true);
    }

    public void onConnectClick(View view) {
        if (!PanelManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }
        // The label stays like this until something sets it to connected or back to tap to
        // connect.
        fab.setText(R.string.connecting);
        ChosenVpnManager.getInstance().connect();
    }

    public void onLocationClick(View view) {
        // Copied into a list so that the dialog's index picks the same server as the name at that
        // position.
        final List<PanelManager.ServerInfo> servers =
                new ArrayList<PanelManager.ServerInfo>(PanelManager.getInstance().getServerMap().values());
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            PanelManager.ServerInfo server = servers.get(i);
            names[i] = server.isVip() ? getString(R.string.vip_server, server.getName()) : server.getName();
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ChosenVpnManager.getInstance().setChosenVpnId(servers.get(which).getVpnId(), true);
                setLocationIcon(servers.get(which).getIconRes());
            }
        }).show();
    }

    public void onVipClick(View view) {
        String[] offers = {PanelManager.getInstance().getVipDesc1Month(),
                PanelManager.getInstance().getVipDesc12Month()};
        new AlertDialog.Builder(this).setItems(offers, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A null answer means nothing was paid: it only shows not_paid and contacts no
                // server.
                String[] purchase = billing.purchase(VIP_PRODUCTS[which]);
                if (purchase == null) {
                    Toast.makeText(FreeVPN.this, R.string.not_paid, Toast.LENGTH_LONG).show();
                    return;
                }
                ProgressDialog progressDialog = ProgressDialog.show(FreeVPN.this, null,
                        getString(R.string.verifying_purchase));
                // The three purchase fields go on in the order purchase returns them, with a key
                // like "PURCHASED_vip_12month". The progress dialog is handed over and is not
                // dismissed here.
                PaymentManager.getInstance().submitPayment(purchase[0], purchase[1], purchase[2],
                        "PURCHASED_" + VIP_PRODUCTS[which], progressDialog);
            }
        }).show();
    }

    public void setLocationIcon(int resId) {
        location.setImageResource(resId);
    }

    public void showLocationTooltip() {
        Toast.makeText(this, R.string.location_tooltip, Toast.LENGTH_LONG).show();
    }

    public void setFabTapToConnect() {
        fab.setText(R.string.tap_to_connect);
    }

    public void showConnectionFailedDialog() {
        android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(this, R.style.AlertDialogTheme);
        builder.b(R.string.connection_failed_dialog);
        builder.a(R.string.five_stars_tips_ok, null);
        // A finishing activity gets no dialog, so a late call can't put one over a closing screen.
        if (!isFinishing()) {
            builder.b().show();
        }
    }

    public void prepareVpnIntent(String tunConfig, String aesKey, String aesIv, int serverCount,
                                 String[] addresses, int[] ports, int[] probs, int chosenVpnId) {
        // addresses, ports and probs are parallel arrays, and FreeVpnService indexes all three
        // with one pickServer result. The extra names must match the ones it reads.
        vpnIntent = new Intent(this, FreeVpnService.class)
                .putExtra("tun_config", tunConfig)
                .putExtra("aes_key", aesKey)
                .putExtra("aes_iv", aesIv)
                .putExtra("addresses", addresses)
                .putExtra("ports", ports)
                .putExtra("probs", probs);
        // prepare gives a consent intent when the user has not yet allowed this app to run a VPN,
        // and null when it already may. The null path calls onActivityResult directly, so both
        // paths meet there.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any answer but RESULT_OK, such as a refused consent, resets the button. Starting needs
        // vpnIntent from prepareVpnIntent.
        if (resultCode == RESULT_OK) {
            startService(vpnIntent);
            fab.setText(R.string.connected);
        } else {
            setFabTapToConnect();
        }
    }
}
