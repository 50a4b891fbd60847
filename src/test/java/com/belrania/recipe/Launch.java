/*
 * Picks the activity that the package manager resolves for the intent, runs its startup, then
 * drains the main looper.
 */
package com.belrania.recipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * mvn -q test -Dtest=Launch [-Duri=... [-Dtype=mime/type]]: the manifest routes the intent (the
 * launcher's when no uri is given) to its activity; what reaches Flutter is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("uri");
        // Without -Dtype the type is null, and setPackage limits resolution to this app's
        // activities.
        Intent intent = uri == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), System.getProperty("type"))
                        .setPackage(context.getPackageName());
        // resolveActivity gives null when no activity matches, so the test then fails with a
        // NullPointerException.
        String activity = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
        // Runs the messages posted to the main looper during startup, so work deferred through a
        // handler is sent too.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
