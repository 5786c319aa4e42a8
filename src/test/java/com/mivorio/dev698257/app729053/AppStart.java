package com.mivorio.dev698257.app729053;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host from its launcher, as a device does, opens a sound screen, plays a
 * track, and saves what shows under target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        Device device = new Device();
        Audio253500 screen = device.open(Audio253500.class);
        save(device.launcher, "launcher");
        // Row 0 is the first track. run() comes before the save so the work the click queued has
        // already happened.
        Device.row((RecyclerView) screen.findViewById(R.id.recycler), 0).performClick();
        device.run();
        save(screen, "Audio253500");
    }

    static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // A fixed 1080×1920 measure and layout gives the view a size. Without it, draw would
        // render at zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Returns false when the directory already exists; a real failure shows up as an exception
        // from FileOutputStream.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
