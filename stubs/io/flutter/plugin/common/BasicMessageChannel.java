// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setHandler(name, handler);
    }

    /** The Dart side's message; with no handler the reply is null, as Flutter answers it. */
    @SuppressWarnings("unchecked")
    public void send(T message, Reply<T> callback) {
        // Flutter's send reaches Dart; here it reaches the handler set on this channel name.
        MessageHandler<T> handler = (MessageHandler<T>) messenger.getHandler(name);
        if (handler == null) callback.reply(null);
        else handler.onMessage(message, callback);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
