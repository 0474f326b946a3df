// Stand-in for the Flutter plugin interface: the engine attaches a plugin when it is added and
// detaches it when the engine is destroyed.
package pluginapi;

public interface EnginePlugin {
  void onAttachedToEngine(EngineBinding binding);

  void onDetachedFromEngine(EngineBinding binding);

  /** What the engine hands a plugin; the app's plugin reads nothing from it. */
  final class EngineBinding {
  }
}
