// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

/**
 * Flutter's MethodCall also offers typed argument lookups; here only the fields.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
