// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** The Dart side starts listening; a handler's exception reaches the sink as an error. */
    public void listen(Object arguments, EventSink events) {
        StreamHandler handler = (StreamHandler) messenger.getHandler(name);
        if (handler == null) return;
        // Flutter calls onCancel on a stream already listening before a new onListen; this stub
        // calls onListen again directly.
        try {
            handler.onListen(arguments, events);
        } catch (RuntimeException e) {
            events.error("error", e.getMessage(), null);
        }
    }

    /** The Dart side stops listening. */
    public void cancel(Object arguments) {
        StreamHandler handler = (StreamHandler) messenger.getHandler(name);
        if (handler != null) handler.onCancel(arguments);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
