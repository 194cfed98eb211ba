/*
 * Sends a purchase's signed data and signature to the "pay" endpoint, with the device uuid in the
 * path, and acts on the server's verdict. On success it may consume the purchase token through the
 * app's billing object and re-fetch the panel so added VIP time shows up. It then records true
 * under the caller's setting key. The progress dialog passed in is closed after any reply, and on
 * failure it is closed together with a retry toast.
 */
package com.VelsaTo.FREEProxy.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.VelsaTo.FREEProxy.FreeVPN;
import com.VelsaTo.FREEProxy.R;
import com.VelsaTo.FREEProxy.SettingsStore;
import com.VelsaTo.FREEProxy.device.DeviceIdProvider;
import com.a.a.a.l;

import org.apache.http.Header;
import org.json.JSONObject;

public class PaymentManager {
    private static PaymentManager instance = new PaymentManager();
    private Activity activity;

    private PaymentManager() {
    }

    public static PaymentManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * purchaseToken and settingKey are used only inside the callback; either may be needed long
     * after this method returns.
     */
    public void submitPayment(String signedData, String signature, final String purchaseToken
            , final String settingKey, final ProgressDialog progressDialog) {
        l params = new l();
        params.a("signeddata", signedData);
        params.a("signature", signature);
        // The uuid is added to the path string rather than to params, and is not encoded here.
        ApiClient.post("pay?uuid=" + DeviceIdProvider.getUuid(), params, true,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.e("HttpsPay", Integer.toString(statusCode));
                        Log.e("HttpsPay", response.toString());
                        try {
                            boolean succ = response.getBoolean("succ");
                            if (succ) {
                                boolean consume = response.getBoolean("consume_token");
                                if (consume) {
                                    FreeVPN.getBilling().consumePurchase(purchaseToken);
                                }
                                boolean giftVip = response.getBoolean("add_role_vip_time");
                                if (giftVip) {
                                    // Re-runs the panel fetch with isLogin false and payEnable
                                    // true, refreshing VIP state.
                                    PanelManager.getInstance().fetchPanel(false, true);
                                }
                                // Written only when succ is true. A missing "consume_token" or
                                // "add_role_vip_time" key throws before this line and skips it.
                                SettingsStore.getInstance().put(settingKey, Boolean.toString(true));
                            } else {
                                String reason = response.getString("reason");
                                Toast.makeText(activity.getApplicationContext(),
                                        reason, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("HttpsPay", e.toString());
                        }
                        // Placed after the try, so the dialog also closes when succ is false or
                        // parsing fails.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        // The retry toast shows only when a dialog was passed; with null, a
                        // failure produces no message.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            Toast.makeText(activity.getApplicationContext(),
                                    activity.getResources().getText(
                                            R.string.please_try_reopen_app),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
