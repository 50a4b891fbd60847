/*
 * Hosts the Flutter engine and turns incoming Android intents into data for the Dart side through
 * a DeepLinkPlugin. Links with the app's custom scheme go out as links. File URIs go out as their
 * path, and content URIs are first copied into a temp file in the cache directory so Dart gets a
 * real local path. If no plugin exists yet, the value is parked in a pending field until
 * flushPending sends it. A separate method channel passes widget calls to WidgetBridge and turns
 * its replies into channel results.
 */
package com.belrania.recipe;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import ra.DeepLinkPlugin;

import ta.WidgetBridge;

public final class MainActivity extends FlutterActivity {
    public DeepLinkPlugin plugin;
    public MethodChannel channel;

    /**
     * Each pending field holds at most one value, so a second delivery before the plugin exists
     * overwrites the first.
     */
    public String pendingFilePath;
    public String pendingLink;

    /**
     * Runs on the main looper. Message 1 resends the current intent's data string as a file path,
     * or an empty string when the intent has no data. It does nothing if no plugin exists.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intrinsics.checkNotNullParameter(msg, "msg");
            super.handleMessage(msg);
            if (msg.what == 1) {
                DeepLinkPlugin deepLinkPlugin = MainActivity.this.getPlugin();
                if (deepLinkPlugin != null) {
                    String dataString = MainActivity.this.getIntent().getDataString();
                    deepLinkPlugin.sendFilePath(dataString == null ? "" : dataString);
                }
            }
        }
    };

    /**
     * Merges the method name and the argument map into one payload. For example, method "update"
     * with arguments {id: 3} gives {method: update, id: 3}. Non-map arguments are dropped, and an
     * argument keyed "method" overwrites the name because putAll runs after it.
     */
    public static final void handleMethodCall(WidgetBridge bridge, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        Map payload = MapsKt.mutableMapOf(TuplesKt.to("method", call.method));
        Object arguments = call.arguments;
        if (arguments != null) {
            Map argumentMap = arguments instanceof Map ? (Map) arguments : null;
            payload.putAll(argumentMap == null ? MapsKt.emptyMap() : argumentMap);
        }
        bridge.handleCall(payload, o -> replyResult(result, o));
    }

    /**
     * A map reply containing an "error" key becomes a channel error, and anything else is a
     * success. The error and message values are cast to String, so other types throw
     * ClassCastException. Missing values fall back to "UNKNOWN" and "Unknown error". It returns
     * Unit so it can serve as the bridge's callback.
     */
    public static final Unit replyResult(MethodChannel.Result result, Object value) {
        if (value instanceof Map) {
            Map map = (Map) value;
            if (map.containsKey("error")) {
                String code = (String) map.get("error");
                if (code == null) {
                    code = "UNKNOWN";
                }
                String message = (String) map.get("message");
                if (message == null) {
                    message = "Unknown error";
                }
                result.error(code, message, null);
            } else {
                result.success(value);
            }
        } else {
            result.success(value);
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns "temp_file" when the query yields no cursor, an empty cursor, or no display-name
     * column.
     */
    private final String queryDisplayName(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            String str = "temp_file";
            Cursor it = cursor;
            try {
                if (it.moveToFirst()) {
                    int nameIndex = it.getColumnIndex("_display_name");
                    if (nameIndex != -1) {
                        str = it.getString(nameIndex);
                        Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
                    }
                }
            } catch (Throwable e) {
                // Closes the cursor while rethrowing, so a failed read does not leak it.
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(cursor, e);
                }
            }
            // Normal path: closes the cursor once the name has been read.
            CloseableKt.closeFinally(cursor, null);
            return str;
        }
        return "temp_file";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);

        // The plugin must exist before flushPending, or the cached values would have no target.
        plugin = new DeepLinkPlugin();
        flutterEngine.getPlugins().add(plugin);

        flushPending();

        // Widget calls use their own channel, separate from the deep-link plugin.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.belrania.recipe/widget");
        WidgetBridge widgetBridge = new WidgetBridge(this);
        MethodChannel methodChannel = channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler((call, result) -> {
                handleMethodCall(widgetBridge, call, result);
            });
        }
    }

    /**
     * Sends the link at once when the plugin exists, and otherwise caches it for flushPending.
     */
    public final void deliverLink(String link) {
        DeepLinkPlugin deepLinkPlugin = plugin;
        if (deepLinkPlugin == null) {
            pendingLink = link;
        } else {
            deepLinkPlugin.sendLink(link);
        }
    }

    public final void deliverFilePath(String filePath) {
        DeepLinkPlugin deepLinkPlugin = plugin;
        if (deepLinkPlugin == null) {
            pendingFilePath = filePath;
        } else {
            deepLinkPlugin.sendFilePath(filePath);
        }
    }

    /**
     * Sends the cached file path before the cached link. Each field is cleared once handled, so a
     * second call sends nothing.
     */
    public final void flushPending() {
        String cachedFilePath = pendingFilePath;
        if (cachedFilePath != null) {
            DeepLinkPlugin deepLinkPlugin = plugin;
            if (deepLinkPlugin != null) {
                deepLinkPlugin.sendFilePath(cachedFilePath);
            }
            pendingFilePath = null;
        }

        String cachedLink = pendingLink;
        if (cachedLink != null) {
            DeepLinkPlugin deepLinkPlugin2 = plugin;
            if (deepLinkPlugin2 != null) {
                deepLinkPlugin2.sendLink(cachedLink);
            }
            pendingLink = null;
        }
    }

    public final DeepLinkPlugin getPlugin() {
        return plugin;
    }

    public final File copyUriToTempFile(Uri uri) {
        try {
            // getName strips directory parts from the display name, so "a/b.pdf" becomes "b.pdf"
            // and the temp file stays inside the cache directory.
            String fileName = new File(queryDisplayName(uri)).getName();
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                // The name is used as the suffix, giving a file such as "temp" plus random digits
                // plus "b.pdf", which keeps the original extension.
                File tempFile = File.createTempFile("temp", fileName, getCacheDir());
                Intrinsics.checkNotNull(tempFile);
                FileOutputStream fos = new FileOutputStream(tempFile);
                try {
                    // Both streams are closed on success and on failure.
                    ByteStreamsKt.copyTo(inputStream, fos, ConstantsKt.DEFAULT_BUFFER_SIZE);
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(fos, e);
                        CloseableKt.closeFinally(inputStream, e);
                    }
                }
                CloseableKt.closeFinally(fos, null);
                CloseableKt.closeFinally(inputStream, null);
                return tempFile;
            }
            // A null stream from the resolver gives no file, and so no path is delivered.
            return null;
        } catch (Throwable thrown) {
            // Rethrows any failure, such as an IOException, unchanged and unwrapped. The caller is
            // not required to catch it.
            throw sneakyThrow(thrown);
        }
    }

    public final void handleIntent(Intent intent) {
        Uri uri;
        // Intents without a data URI are ignored.
        if (intent != null && (uri = intent.getData()) != null) {
            String scheme = uri.getScheme();
            // The comparison is case-sensitive, and areEqual tolerates a null scheme.
            if (Intrinsics.areEqual(scheme, "platenoteapp")) {
                String link = uri.toString();
                Intrinsics.checkNotNullExpressionValue(link, "toString(...)");
                deliverLink(link);
                return;
            }

            String realFilePath = null;
            if (scheme != null) {
                // Any other scheme yields no path.
                switch (scheme) {
                    case "file":
                        // The path is used as given, with no copy made.
                        realFilePath = uri.getPath();
                        break;
                    case "content":
                        File tempFile = copyUriToTempFile(uri);
                        realFilePath = tempFile != null ? tempFile.getPath() : null;
                        break;
                }
            }

            // A null or empty path is never delivered.
            if (realFilePath != null && realFilePath.length() != 0) {
                deliverFilePath(realFilePath);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // setIntent makes getIntent, which uiHandler reads, return this newest intent.
        setIntent(intent);
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
