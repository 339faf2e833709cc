// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Declares only the activity-result listener, unlike Flutter's fuller registry.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
