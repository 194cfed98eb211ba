/*
 * Walks the content view tree depth first and prints each TextView's text, including Buttons,
 * which are TextViews. It then prints each shown dialog's message. Finally it draws the content
 * into an ARGB bitmap of the view's size; the native graphics mode lets that drawing produce real
 * pixels.
 */
package com.VelsaTo.FREEProxy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

// The start (mvn -B test -Dtest=StartFreeVPN): FreeVPN in its host against the stand-in API
// server; prints what the screen shows and writes target/FreeVPN.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFreeVPN extends AppTest {
    @Test
    public void start() throws Exception {
        View content = startAndWaitForPanel().findViewById(android.R.id.content);
        print(content);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage());
        }
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        // FileOutputStream creates no folders, so target must already exist, as it does during a
        // Maven build.
        try (OutputStream out = new FileOutputStream("target/FreeVPN.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        // Checking instanceof in the loop condition means a view that is not a group has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
