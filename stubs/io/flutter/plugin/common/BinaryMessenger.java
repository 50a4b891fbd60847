// Stands in for the Flutter engine's messenger and plays the Dart side: it keeps each channel's
// handler, records and prints each call sent to Dart, and calls handlers as Dart would.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class here with no send or setMessageHandler, while Flutter's BinaryMessenger is an
 * interface that passes encoded ByteBuffers.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<String> sent = new ArrayList<>();

    void toDart(String channel, String method, Object arguments) {
        String line = channel + " " + method + " " + arguments;
        sent.add(line);
        System.out.println(line);
    }

    /** The reply is the value, or [code, message] for an error. */
    public Object fromDart(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = Arrays.asList(errorCode, errorMessage);
            }
        });
        return reply[0];
    }
}
