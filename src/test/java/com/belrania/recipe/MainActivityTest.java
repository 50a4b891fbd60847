/*
 * Drives MainActivity under Robolectric and checks both channels through the engine's messenger:
 * outgoing calls are read from its sent list as "channel method argument" lines, and incoming ones
 * are made with fromDart. Each activity gets its own engine, messenger and sent list, while widget
 * data outlives an activity because it sits in SharedPreferences.
 */
package com.belrania.recipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

/** What MainActivity does, each started from it, read and called on the stand-in's Dart side. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * LINKS ends with a space because toDart joins channel, method and argument with single
     * spaces, so LINKS + "onLink x" equals a recorded line.
     */
    static final String LINKS = "com.belrania.recipe/deeplink ", WIDGET = "com.belrania.recipe/widget";
    /**
     * The expected reply for a missing or non-string key, since fromDart turns an error into a
     * [code, message] list.
     */
    static final List<String> NO_KEY = List.of("INVALID_ARGUMENT", "key is required");

    /**
     * Builds the activity without running its lifecycle, so a test can call it before setup.
     */
    static ActivityController<MainActivity> view(String uri) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    static BinaryMessenger started() {
        return dart(view("").setup().get());
    }

    @Test
    public void launcherIntentStartsTheHostWithItsPluginAndWidgetChannel() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setup has already attached the plugin, so the link is recorded at once.
        activity.getPlugin().sendLink("platenoteapp://recipe/1");
        assertEquals(List.of(LINKS + "onLink platenoteapp://recipe/1"), dart(activity).sent);
        // A non-string value is saved through its toString, and the reply is true.
        assertEquals(true, dart(activity).fromDart(WIDGET, "saveWidgetData", Map.of("key", "k", "value", 1)));
    }

    @Test
    public void linksReachFlutterAsLinksFilesAsPathsOtherSchemesNot() {
        ActivityController<MainActivity> controller = view("platenoteapp://recipe/1").setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("platenoteapp://recipe/2")));
        assertEquals(List.of(LINKS + "onLink platenoteapp://recipe/1", LINKS + "onLink platenoteapp://recipe/2"),
                dart(controller.get()).sent);
        // A file URI goes out as its path, not as the whole URI.
        assertEquals(List.of(LINKS + "onFilePath /sdcard/soup.pdf"), dart(view("file:///sdcard/soup.pdf").setup().get()).sent);
        assertEquals(List.of(), dart(view("https://example.com/recipe/1").setup().get()).sent);
    }

    /** Opens content://test/column, whose row holds "soup.pdf" in that column, and checks the copy. */
    static String copiedName(String column) throws Exception {
        // The column name is both the URI path and the only column the cursor answers, so each
        // call gets its own URI and its own content.
        Uri uri = Uri.parse("content://test/" + column);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStream(uri, new ByteArrayInputStream(column.getBytes()));
        resolver.setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String name) { return name.equals(column) ? 0 : -1; }
            public String getString(int index) { return "soup.pdf"; }
            public void close() {}
        });
        MainActivity activity = view(uri.toString()).setup().get();
        // Takes the path from the first recorded line by stripping the channel-and-method prefix.
        File file = new File(dart(activity).sent.get(0).substring((LINKS + "onFilePath ").length()));
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertArrayEquals(column.getBytes(), Files.readAllBytes(file.toPath()));
        return file.getName();
    }

    @Test
    public void contentUriIsCopiedIntoCacheUnderItsDisplayName() throws Exception {
        // With "title" the display name column gives -1, so the name falls back to temp_file;
        // endsWith leaves room for any text placed before the name.
        assertTrue(copiedName("_display_name").endsWith("soup.pdf"));
        assertTrue(copiedName("title").endsWith("temp_file"));
    }

    @Test
    public void linkAndPathDeliveredBeforeTheEngineReachFlutterOncePathFirst() {
        ActivityController<MainActivity> controller = view("");
        // Both links go in before setup, while there is no engine; only the second is expected,
        // and it comes after the path once flushPending runs.
        controller.get().deliverLink("platenoteapp://recipe/old");
        controller.get().deliverLink("platenoteapp://recipe/new");
        controller.get().deliverFilePath("/sdcard/soup.pdf");
        controller.setup().get().flushPending();
        assertEquals(List.of(LINKS + "onFilePath /sdcard/soup.pdf", LINKS + "onLink platenoteapp://recipe/new"),
                dart(controller.get()).sent);
    }

    @Test
    public void uiHandlerMessageOneResendsTheIntentsDataString() {
        MainActivity activity = view("platenoteapp://recipe/7").setup().get();
        activity.uiHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is used because index 0 is the onLink sent at startup for the same data.
        assertEquals(LINKS + "onFilePath platenoteapp://recipe/7", dart(activity).sent.get(1));
    }

    @Test
    public void widgetDataIsKeptInPreferencesAndBadCallsAreChannelErrors() {
        BinaryMessenger dart = started();
        dart.fromDart(WIDGET, "saveWidgetData", Map.of("key", "title", "value", "Soup"));
        dart.fromDart(WIDGET, "saveWidgetData", Map.of("key", "count", "value", 3));
        // A new activity reads the first one's saves, since both use the same preferences file.
        BinaryMessenger second = started();
        assertEquals("Soup", second.fromDart(WIDGET, "getWidgetData", Map.of("key", "title")));
        assertEquals("3", second.fromDart(WIDGET, "getWidgetData", Map.of("key", "count")));
        // A HashMap is needed because Map.of rejects null values, and a null value is what asks
        // for removal.
        Map<String, Object> remove = new HashMap<>(Map.of("key", "title"));
        remove.put("value", null);
        assertEquals(true, second.fromDart(WIDGET, "saveWidgetData", remove));
        // The first messenger sees the removal too.
        assertNull(dart.fromDart(WIDGET, "getWidgetData", Map.of("key", "title")));
        assertEquals(NO_KEY, dart.fromDart(WIDGET, "getWidgetData", Map.of()));
        assertEquals(NO_KEY, dart.fromDart(WIDGET, "saveWidgetData", Map.of("key", 5)));
        // Null arguments still give UNKNOWN_METHOD, named after the call.
        assertEquals(List.of("UNKNOWN_METHOD", "Unknown method: refresh"), dart.fromDart(WIDGET, "refresh", null));
    }

    @Test
    public void methodArgumentOverridesTheNameArgumentsNoMapAreDroppedNullErrorsFallBack() {
        BinaryMessenger dart = started();
        dart.fromDart(WIDGET, "saveWidgetData", Map.of("key", "title", "value", "Stew"));
        // A "method" entry in the arguments wins over the call's own name.
        assertEquals("Stew", dart.fromDart(WIDGET, "refresh", Map.of("method", "getWidgetData", "key", "title")));
        // A non-map argument is dropped, so the call has no key.
        assertEquals(NO_KEY, dart.fromDart(WIDGET, "getWidgetData", "title"));
        Map<String, Object> error = new HashMap<>();
        error.put("error", null);
        // A channel of the test's own feeds the call's arguments straight into replyResult.
        new MethodChannel(dart, "reply").setMethodCallHandler((call, result) -> MainActivity.replyResult(result, call.arguments));
        // An "error" entry whose value is null falls back to UNKNOWN and "Unknown error".
        assertEquals(List.of("UNKNOWN", "Unknown error"), dart.fromDart("reply", "any", error));
    }
}
