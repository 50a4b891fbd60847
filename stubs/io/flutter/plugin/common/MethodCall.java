// Stands in for the Flutter engine's method call: a name and its arguments, no codec.
package io.flutter.plugin.common;

/**
 * Flutter's MethodCall also offers argument(key) lookups.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
