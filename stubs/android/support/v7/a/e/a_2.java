/* Thin stand-in under the obfuscated name that the code imports: an alert dialog builder,
   handing on to the platform's android.app.AlertDialog.Builder. */
package android.support.v7.a.e;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class a_2 {
    private final AlertDialog.Builder builder;

    public a_2(Context context, int theme) {
        builder = new AlertDialog.Builder(context, theme);
    }

    public void b(String message) {
        builder.setMessage(message);
    }

    public void b(int message) {
        builder.setMessage(message);
    }

    public void a(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void a(int text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void b(int text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    public AlertDialog b() {
        return builder.create();
    }
}
