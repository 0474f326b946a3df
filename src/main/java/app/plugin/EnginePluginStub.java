/*
 * A Flutter plugin whose attach and detach callbacks are empty, so registering it with an engine
 * has no effect.
 */
package app.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class EnginePluginStub implements FlutterPlugin {

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {

  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

  }

}
