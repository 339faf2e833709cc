// Stand-in for Flutter's Android embedding (not served by any registry): only what the plugins use.
package io.flutter.plugin.common;

/** Messages travel in-process as they are, so the stand-in's codecs encode nothing. */
public interface MessageCodec<T> {
}
