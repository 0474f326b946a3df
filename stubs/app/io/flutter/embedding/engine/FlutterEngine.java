// Stand-in for the Flutter engine: it holds the Dart executor and attaches the plugins that are
// added to it, detaching them when it is destroyed.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;

import pluginapi.EnginePlugin;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final List<EnginePlugin> plugins = new ArrayList<>();
  private final EnginePlugin.EngineBinding binding = new EnginePlugin.EngineBinding();

  public DartExecutor j() {
    return dartExecutor;
  }

  public void addPlugin(EnginePlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  public void destroy() {
    for (EnginePlugin plugin : plugins) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }
}
