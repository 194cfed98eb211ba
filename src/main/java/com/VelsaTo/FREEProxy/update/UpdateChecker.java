/*
 * Shows an update-available dialog, unless the activity is finishing. Pressing OK starts an
 * ACTION_VIEW intent on PanelManager's download URL.
 */
package com.VelsaTo.FREEProxy.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.VelsaTo.FREEProxy.R;
import com.VelsaTo.FREEProxy.api.PanelManager;

public class UpdateChecker {
    public static void check(final Activity activity) {
        android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(activity, R.style.AlertDialogTheme);
        builder.b(R.string.update_available);
        builder.a(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The URL is read when the button is pressed, not when the dialog is built.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PanelManager.getInstance().getDownloadUrl())));
            }
        });
        builder.b(R.string.five_stars_tips_later, null);

        if (!activity.isFinishing()) {
            builder.b().show();
        }
    }
}
