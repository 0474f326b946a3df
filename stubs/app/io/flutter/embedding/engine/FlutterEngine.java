// Stand-in for the Flutter engine: it holds the Dart executor and attaches the plugins that are
// added to it, detaching them when it is destroyed.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public void addPlugin(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  public void destroy() {
    for (FlutterPlugin plugin : plugins) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }
}
