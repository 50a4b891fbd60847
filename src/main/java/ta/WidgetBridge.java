/*
 * Answers two widget calls from a payload map that carries "method", "key" and, for saves,
 * "value": a read returns the string stored under the key, and a save stores the value's toString
 * or removes the key. Checks run in order, method before key, so an unknown method with no key
 * reports UNKNOWN_METHOD.
 */
package ta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/** Keeps the data that the home-screen widget shows, in the SharedPreferences file "widget_data". */
public final class WidgetBridge {
    private final SharedPreferences prefs;

    public WidgetBridge(Context context) {
        prefs = context.getSharedPreferences("widget_data", Context.MODE_PRIVATE);
    }

    /** Answers once through the callback: a value, or a Map with "error" and "message" keys. */
    public final void handleCall(Map<String, Object> payload, Function1<Object, Unit> callback) {
        Object method = payload.get("method");
        Object key = payload.get("key");
        // A null or non-string method also lands here, because equals on the literals is false for
        // it.
        if (!"saveWidgetData".equals(method) && !"getWidgetData".equals(method)) {
            callback.invoke(error("UNKNOWN_METHOD", "Unknown method: " + method));
        } else if (!(key instanceof String)) {
            callback.invoke(error("INVALID_ARGUMENT", "key is required"));
        } else if (method.equals("getWidgetData")) {
            callback.invoke(prefs.getString((String) key, null));
        } else {
            // A null value removes the key.
            Object value = payload.get("value");
            SharedPreferences.Editor editor = prefs.edit();
            (value == null ? editor.remove((String) key) : editor.putString((String) key, value.toString())).apply();
            callback.invoke(true);
        }
    }

    private static Map<String, String> error(String code, String message) {
        return MapsKt.mapOf(TuplesKt.to("error", code), TuplesKt.to("message", message));
    }
}
