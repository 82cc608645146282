// Stand-in for Flutter's BinaryMessenger (the engine is not part of this build): channels
// register their handlers here by name, with no byte codec between the two sides.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
