// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** The Dart side's call: with no handler it is not implemented; a handler's exception is an error. */
    public void invokeMethod(String method, Object arguments, Result result) {
        // Flutter's invokeMethod sends the call to Dart; this stub hands it to the handler set
        // under the same channel name.
        MethodCallHandler handler = (MethodCallHandler) messenger.getHandler(name);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
