// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Routes in-process: each channel's handler is kept under the channel's name, nothing is encoded. */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    Object getHandler(String channel) {
        return handlers.get(channel);
    }
}
