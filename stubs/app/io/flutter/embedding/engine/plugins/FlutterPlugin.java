// Stand-in for the Flutter plugin interface: the engine attaches a plugin when it is added and
// detaches it when the engine is destroyed.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** What the engine hands a plugin; the app's plugin reads nothing from it. */
  final class FlutterPluginBinding {
  }
}
