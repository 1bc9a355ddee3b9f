package com.drabedex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.viewer.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program: the host's part, played under Robolectric. ViewerTestRunner has started the
 * server stand-in, pointed {@code viewer.api.base} and {@code viewer.update.manifest} at it and
 * installed the device key store stand-in. This launches the manifest's LAUNCHER activity, lets the
 * app run its startup against the server, prints the texts on the screen and writes a PNG of the
 * window to target/screenshots/. Run by the README's start command; not a test of its own.
 */
@RunWith(ViewerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public final class ViewerStart {
    private static final long RUN_MILLIS = 12_000L;
    private static final long SETTLED_MILLIS = 2_000L;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's own launcher entry (the two design previews have launcher entries of their own).
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getClassName() + " against "
                + System.getProperty("viewer.api.base"));

        // The app works on its own threads against the server: idle the main looper between short
        // sleeps until the screen's texts have stood still for a while.
        List<String> texts = texts(activity);
        long end = System.currentTimeMillis() + RUN_MILLIS;
        long stillSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end
                && System.currentTimeMillis() - stillSince < SETTLED_MILLIS) {
            Thread.sleep(100L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
            List<String> now = texts(activity);
            if (!now.equals(texts)) {
                texts = now;
                stillSince = System.currentTimeMillis();
            }
        }

        System.out.println("Screen texts:");
        for (String text : texts) System.out.println("  " + text);
        System.out.println("Screenshot: " + screenshot(activity).getPath());
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
