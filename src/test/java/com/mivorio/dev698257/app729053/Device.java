/*
 * Stands in for the device in screen tests. The constructor builds one AudioService and registers
 * its binder, so any bindService to AudioService gets that instance. open starts the launcher,
 * clicks the list row whose text matches the screen's title resource, and builds the activity that
 * click started. run drains the queue of started services, sending AudioService intents to the
 * shared player and running other services through onHandleIntent. row lays out a RecyclerView so
 * that a row's view exists to click.
 */
package com.mivorio.dev698257.app729053;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's part for the screens' tests: starts the app from its launcher, binds the
 * player, and runs each service the app starts.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    Activity000 launcher;
    /**
     * Controller of the activity that open built most recently, kept so callers can reach its
     * lifecycle.
     */
    ActivityController<? extends Activity> screen;

    Device() {
        AudioServiceTest.tellMediaPlayerAboutTheTracks();
        Media.runTasksAtOnce();
        player = Robolectric.buildService(AudioService.class).create().get();
        // Registering the binder here means the screen and the tests talk to one player object,
        // whose state tests read through player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent()));
    }

    /** Starts the launcher as a device does, picks the screen with that title, and opens it. */
    <T extends Activity> T open(Class<T> screen) {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the package's launcher activity and sets it as the component, as the system
        // does for a launcher start.
        start.setComponent(app.getPackageManager().resolveActivity(start, 0).getComponentInfo().getComponentName());
        launcher = Robolectric.buildActivity(Activity000.class, start).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        // The title comes from the string resource named after the class; for example, Audio253502
        // looks up Audio253502_activity_title.
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        // Every row matching the title is clicked. With no match no activity is started, and
        // getNextStartedActivity returns null.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
        this.screen = controller;
        // Runs the services the screen started while it was being set up.
        run();
        return controller.get();
    }

    /** Runs what the app started and delivers what its services sent. */
    void run() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                // AudioService intents go to the bound player instead of a new instance, so
                // playback state stays in the one object the tests inspect.
                if (type == AudioService.class) {
                    player.onStartCommand(started, 0, 1);
                } else {
                    Service service = Robolectric.buildService(type.asSubclass(Service.class), started).create().get();
                    // The started class must declare onHandleIntent itself, and setAccessible is
                    // needed because the method is protected.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list at that position, laid out. */
    static View row(RecyclerView list, int position) {
        // Measures and lays out at exactly 1080 by 1920 so the RecyclerView binds view holders. A
        // position that is not laid out gives no holder, and reading itemView from it throws a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
