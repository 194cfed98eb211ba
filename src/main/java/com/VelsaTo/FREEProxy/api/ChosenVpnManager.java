/*
 * Keeps the server id the user picked, saves it to SettingsStore with a timestamp in seconds, and
 * restores it only for VIP users or when the saved choice is less than an hour old. connect posts
 * the device uuid, the locale tag and any chosen id above zero to the "connect" endpoint. On
 * success it unpacks the tunnel config, AES key and IV, plus the server list as parallel arrays,
 * and hands them to the FreeVPN activity. Failures are counted across calls, and setActivity must
 * supply a FreeVPN before the callbacks run, since they cast it.
 */
package com.VelsaTo.FREEProxy.api;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.VelsaTo.FREEProxy.FreeVPN;
import com.VelsaTo.FREEProxy.R;
import com.VelsaTo.FREEProxy.SettingsStore;
import com.VelsaTo.FREEProxy.device.DeviceIdProvider;
import com.a.a.a.l;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChosenVpnManager {
    private static ChosenVpnManager instance = new ChosenVpnManager();
    /**
     * -1 means nothing chosen; connect only sends ids above zero.
     */
    private int chosenVpnId = -1;
    /**
     * Counts consecutive failed connect attempts. It resets after a fully parsed success and after
     * the third failure.
     */
    private int failCount  = 0;
    private Activity activity;

    private ChosenVpnManager() {
    }

    public static ChosenVpnManager getInstance() {
        return instance;
    }

    /**
     * With save false, only the in-memory value changes; restoreChosenVpn and PanelManager use
     * this to avoid rewriting the stored timestamp.
     */
    public void setChosenVpnId(int chosenVpnId, boolean save) {
        this.chosenVpnId = chosenVpnId;
        if (save) {
            SettingsStore.getInstance().put("CHOOSE_VPN_ID", Integer.toString(chosenVpnId));
            // Seconds, matching the unit restoreChosenVpn subtracts against.
            SettingsStore.getInstance().put("CHOOSE_VPN_ID_TIME", Long.toString(System.currentTimeMillis() / 1000l));
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getChosenVpnId() {
        return chosenVpnId;
    }

    public void restoreChosenVpn() {
        String chosenIdStr = SettingsStore.getInstance().get("CHOOSE_VPN_ID");
        String timeStr = SettingsStore.getInstance().get("CHOOSE_VPN_ID_TIME");
        if (chosenIdStr == "" || timeStr == "") {
            return;
        }
        try {
            int chosenId = Integer.parseInt(chosenIdStr);
            // A parse error here is caught below and leaves the current choice untouched.
            int chosenIdTime = Integer.parseInt(timeStr);
            long nowTime = System.currentTimeMillis() / 1000l;
            // Example: saved at 1000 and now 4500 gives a difference of 3500, under 3600, so the
            // id is restored; at 4600 it is restored only for VIP users. VIP status comes from
            // whatever PanelManager has loaded by the time this runs.
            if (PanelManager.getInstance().isVip() || (nowTime - chosenIdTime < 3600)) {
                setChosenVpnId(chosenId, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect() {
        l params = new l();
        params.a("uuid", DeviceIdProvider.getUuid());
        params.a("language", PanelManager.getLocaleTag());
        if (chosenVpnId > 0) {
            params.a("vpn_id", chosenVpnId);
        }

        // true makes ApiClient add a nonce to params.
        ApiClient.post("connect", params, true, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("HttpsConnect", Integer.toString(statusCode));
                try {
                    boolean succ = response.getBoolean("succ");
                    if (succ) {
                        String tunConfig = response.getString("tun_config");
                        String aesKey = response.getString("aes_crypto_key");
                        String aesIv = response.getString("aes_crypto_iv");
                        JSONArray arrayServer = response.getJSONArray("vpn_server_info");
                        int serverCount = arrayServer.length();
                        String[] addresses = new String[serverCount];
                        int[] ports = new int[serverCount];
                        int[] probs = new int[serverCount];
                        // Each server fills the same index i in all three arrays, keeping address,
                        // port and prob aligned. A missing key throws and lands in the catch
                        // below.
                        for (int i = 0; i < serverCount; i++) {
                            JSONObject serverInfo = arrayServer.getJSONObject(i);
                            addresses[i] = serverInfo.getString("address");
                            ports[i] = serverInfo.getInt("port");
                            probs[i] = serverInfo.getInt("prob");
                        }
                        // Reached only after every field parsed.
                        failCount = 0;
                        ((FreeVPN) activity).prepareVpnIntent(tunConfig, aesKey, aesIv, serverCount,
                                addresses, ports, probs, chosenVpnId);
                    } else {
                        ((FreeVPN) activity).setFabTapToConnect();
                        // The button is reset before the server's reason is shown.
                        String reason = response.getString("reason");
                        Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("HttpsConnect", e.toString());
                    // A malformed success reply is handled like a network failure and counts
                    // toward the limit.
                    onFailure(statusCode, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                ((FreeVPN) activity).setFabTapToConnect();
                failCount ++;
                // Example: the first two failures each show a toast; the third shows the dialog
                // and sets the count to 0, so a fourth failure shows a toast again.
                if (failCount >= 3) {
                    ((FreeVPN) activity).showConnectionFailedDialog();
                    failCount = 0;
                } else {
                    Toast.makeText(activity,
                            activity.getResources().getText(R.string.connection_fail),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
