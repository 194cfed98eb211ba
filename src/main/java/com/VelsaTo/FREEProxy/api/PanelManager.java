/*
 * Fetches the "panel" response that drives the main screen: VIP state and deadtime, ad and update
 * flags, rating and tip prompts, a download URL, VIP descriptions and the list of selectable
 * servers. On success it stores these fields and rebuilds the server map. It then sets the
 * location icon from the chosen server, or from the lowest-keyed entry, and caches the raw JSON
 * under "PanelInfo". It also counts panel loads so a tooltip appears only on early loads. On
 * failure, and through loadCachedPanel, the cached JSON is reused. ChosenVpnManager reads isVip
 * from here, and this class writes a default chosen id back to it.
 */
package com.VelsaTo.FREEProxy.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.VelsaTo.FREEProxy.FreeVPN;
import com.VelsaTo.FREEProxy.R;
import com.VelsaTo.FREEProxy.SettingsStore;
import com.VelsaTo.FREEProxy.device.DeviceIdProvider;
import com.VelsaTo.FREEProxy.update.UpdateChecker;
import com.a.a.a.l;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelManager {
    private static PanelManager instance = new PanelManager();
    private Activity activity;
    /**
     * Empty until a successful panel response supplies "download_url".
     */
    private String downloadUrl = "";
    private boolean isVip = false;
    /**
     * Raw "deadtime" value from the response, unconverted.
     */
    private long deadTime = 0;
    /**
     * Starts true, so ads show until a panel response or the cache says otherwise.
     */
    private boolean showAd = true;
    private boolean updateChecker = false;
    private boolean showCommentTip = false;
    /**
     * Keyed by the list "id", not by vpn id. A new map replaces this field on each fetch, so maps
     * returned earlier by getServerMap keep the old entries.
     */
    private HashMap<Integer, ServerInfo> serverMap = new HashMap<Integer, ServerInfo>();
    private String vipDesc1Month = "";
    private String vipDesc12Month = "";

    private PanelManager() {
    }

    public static PanelManager getInstance() {
        return instance;
    }

    /**
     * Icon names absent from this table give ServerInfo an iconRes of -1.
     */
    private static final Map<String, Integer> flagResIds = new HashMap<String, Integer>();

    static {
        flagResIds.put("united_states_flag", R.drawable.united_states_flag);
        flagResIds.put("japan_flag", R.drawable.japan_flag);
        flagResIds.put("united_kingdom_flag", R.drawable.united_kingdom_flag);
        flagResIds.put("singapore_flag", R.drawable.singapore_flag);
        flagResIds.put("germany_flag", R.drawable.germany_flag);
        flagResIds.put("australia_flag", R.drawable.australia_flag);
        flagResIds.put("canada_flag", R.drawable.canada_flag);
        flagResIds.put("china_flag", R.drawable.china_flag);
        flagResIds.put("france_flag", R.drawable.france_flag);
        flagResIds.put("hong_kong_flag", R.drawable.hong_kong_flag);
        flagResIds.put("india_flag", R.drawable.india_flag);
        flagResIds.put("netherlands_flag", R.drawable.netherlands_flag);
        flagResIds.put("taiwan_flag", R.drawable.taiwan_flag);
        flagResIds.put("poland_flag", R.drawable.poland_flag);
        flagResIds.put("spain_flag", R.drawable.spain_flag);
        flagResIds.put("italy_flag", R.drawable.italy_flag);
    }

    /**
     * Non-static inner class, so each instance is tied to a PanelManager; here only fetchPanel
     * creates them.
     */
    public class ServerInfo {
        private Integer id;
        private String name;
        private Integer vpnId;
        private Integer iconRes;
        private Boolean vip;

        public ServerInfo(Integer id, Integer vpnId, String name, String iconName, boolean vip) {
            this.id = id;
            this.name = name;
            this.vpnId = vpnId;
            Integer resid = flagResIds.get(iconName);
            this.iconRes = resid == null ? -1 : resid;
            this.vip = vip;
        }

        public Integer getIconRes() {
            return iconRes;
        }

        public Integer getVpnId() {
            return vpnId;
        }

        public String getName() {
            return name;
        }

        public Boolean isVip() {
            return vip;
        }
    }

    /**
     * Linear search on vpn id rather than on the map key, returning null when nothing matches. The
     * boxed Integer is unboxed against the int, so values are compared, not references. If vpn ids
     * repeat, which entry wins depends on HashMap iteration order.
     */
    public static ServerInfo findServerById(HashMap<Integer, ServerInfo> serverMap, int serverId) {
        for (ServerInfo serverInfo : serverMap.values()) {
            if (serverInfo.getVpnId() == serverId) {
                return serverInfo;
            }
        }
        return null;
    }

    /**
     * The button listener does nothing.
     */
    private void showTipDialog(String tipMsg) {
        android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(activity, R.style.AlertDialogTheme);
        builder.b(tipMsg);
        builder.a(false);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                };
        builder.a(R.string.five_stars_tips_ok, listener);

        // Skipped while the activity is finishing, because a dialog cannot attach to a window that
        // is going away.
        if (!activity.isFinishing()) {
            builder.b().show();
        }
    }

    /**
     * Example: English in the US gives "en-US"; a locale with no country gives "en-".
     */
    public static String getLocaleTag() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    private void showRatingDialog() {
        android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(activity, R.style.AlertDialogTheme);
        builder.b(R.string.five_stars_tips);
        builder.a(false);
        DialogInterface.OnClickListener rateListener =
                new DialogInterface.OnClickListener() {
                    // Opens the store and also posts the uuid to "comment", with a handler that
                    // overrides no callbacks.
                    public void onClick(DialogInterface dialog, int id) {
                        openMarket();
                        l params = new l();
                        params.a("uuid", DeviceIdProvider.getUuid());
                        ApiClient.post("comment", params, true, new JsonResponseHandler() {
                        });
                    }
                };
        builder.a(R.string.five_stars_tips_ok, rateListener);

        DialogInterface.OnClickListener laterListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                };
        builder.b(R.string.five_stars_tips_later, laterListener);

        if (!activity.isFinishing()) {
            builder.b().show();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both flags are sent unchanged for the server to interpret.
     */
    public void fetchPanel(boolean isLogin, boolean payEnable) {
        l params = new l();

        params.a("uuid", DeviceIdProvider.getUuid());
        params.a("language", getLocaleTag());
        params.a("locate", Locale.getDefault().getCountry());
        params.a("is_login", isLogin);
        params.a("pay_enable", payEnable);

        ApiClient.post("panel", params, true, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("PanelInfo", Integer.toString(statusCode));
                Log.e("PanelInfo", response.toString());
                try {
                    boolean succ = response.getBoolean("succ");
                    if (succ) {
                        // Fields are assigned one after another. A missing key throws partway,
                        // leaving earlier fields updated and later ones stale; the outer catch
                        // only logs it.
                        isVip = response.getBoolean("is_vip");
                        deadTime = response.getLong("deadtime");
                        showAd = response.getBoolean("is_show_ad");
                        updateChecker = response.getBoolean("update_checker");
                        showCommentTip = response.getBoolean("show_comment_tip");
                        vipDesc1Month = response.getString("vip_desc_1month");
                        vipDesc12Month = response.getString("vip_desc_12month");

                        // Both prompts fire before the server list is parsed, so a later parse
                        // error does not cancel them.
                        if (updateChecker) {
                            UpdateChecker.check(activity);
                        }

                        if (showCommentTip) {
                            showRatingDialog();
                        }

                        downloadUrl = response.getString("download_url");

                        JSONArray arrayServer = response.getJSONArray("vpn_list");
                        // The new map is published before it is filled, so an error inside the
                        // loop leaves a partial list in the field.
                        serverMap = new HashMap<Integer, ServerInfo>();
                        for (int i = 0; i < arrayServer.length(); i++) {
                            JSONObject serverInfo = arrayServer.getJSONObject(i);
                            Integer id = serverInfo.getInt("id");
                            Integer vpnId = serverInfo.getInt("vpn_id");
                            String name = serverInfo.getString("name");
                            String iconName = serverInfo.getString("icon_name");
                            boolean vip = serverInfo.getBoolean("is_vip");
                            serverMap.put(id, new ServerInfo(id, vpnId, name, iconName, vip));
                        }
                        // An empty list leaves both the icon and the chosen id as they were.
                        if (serverMap.size() > 0) {
                            int chosenId = ChosenVpnManager.getInstance().getChosenVpnId();
                            ServerInfo chosenServer = findServerById(serverMap, chosenId);
                            // chosenId is matched against vpn ids. Otherwise the entry with the
                            // smallest list id wins: for ids {3, 7, 12}, entry 3 is used and its
                            // vpn id becomes the chosen one without being saved.
                            if (chosenId != -1 && chosenServer != null) {
                                ((FreeVPN) activity).setLocationIcon(chosenServer.getIconRes());
                            } else {
                                ServerInfo first = serverMap.get(Collections.min(serverMap.keySet()));
                                ((FreeVPN) activity)
                                        .setLocationIcon(first.getIconRes());
                                ChosenVpnManager.getInstance().setChosenVpnId(
                                        first.getVpnId(), false);
                            }
                        }
                        if (response.has("tips")) {
                            showTipDialog(response.getString("tips"));
                        }
                        // Written only when every step above completed without throwing; read back
                        // by onFailure and loadCachedPanel.
                        SettingsStore.getInstance().put("PanelInfo", response.toString());

                        // The branch that stores 0 returns with no tooltip. Later loads read 0, 1
                        // and 2, show the tooltip each time and store 1, 2 and 3; from 3 onward no
                        // tooltip appears, but the count keeps rising.
                        String countStr = SettingsStore.getInstance().get("PANEL_INFO_TIME");
                        if (countStr == "") {
                            SettingsStore.getInstance().put("PANEL_INFO_TIME", Integer.toString(0));
                            return;
                        }
                        try {
                            int count = Integer.parseInt(countStr);
                            if (count < 3) {
                                ((FreeVPN) activity).showLocationTooltip();
                            }
                            SettingsStore.getInstance().put("PANEL_INFO_TIME", Integer.toString(count + 1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String reason = response.getString("reason");
                        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("PanelInfo", e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // On a network failure, the last cached response is parsed and passed back through
                // the handler with status 200 and no headers. Any error doing so is swallowed.
                String jsonStr = SettingsStore.getInstance().get("PanelInfo");
                if (jsonStr != "") {
                    try {
                        JSONObject response = new JSONObject(jsonStr);
                        handleSuccess(200, null, response);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Restores only the VIP flag, deadtime, ad flag and descriptions; the server map and download
     * URL keep their defaults until a fetch succeeds. A missing key stops the restore there,
     * keeping the fields already set.
     */
    public void loadCachedPanel() {
        String jsonStr = SettingsStore.getInstance().get("PanelInfo");
        if (jsonStr != "") {
            try {
                JSONObject response = new JSONObject(jsonStr);
                isVip = response.getBoolean("is_vip");
                deadTime = response.getLong("deadtime");
                showAd = response.getBoolean("is_show_ad");
                vipDesc1Month = response.getString("vip_desc_1month");
                vipDesc12Month = response.getString("vip_desc_12month");
            } catch (Exception e) {
            }
        }
    }

    public boolean isShowAd() {
        return showAd;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Tries the market scheme first and, if no activity handles it, opens the web store page for
     * the same package. A failure of the fallback is not caught.
     */
    public void openMarket() {
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns false when the service or the active network is absent; a network that is still
     * connecting counts as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
                return activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public HashMap<Integer, ServerInfo> getServerMap() {
        return serverMap;
    }

    public boolean isVip() {
        return isVip;
    }

    public long getDeadTime() {
        return deadTime;
    }

    public String getVipDesc1Month() {
        return vipDesc1Month;
    }

    public String getVipDesc12Month() {
        return vipDesc12Month;
    }
}
