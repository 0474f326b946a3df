// Stand-in for the registrant that Flutter's tool generates: it adds the app's plugin to the
// engine.
package io.flutter.plugins;

import app.plugin.EnginePluginStub;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.addPlugin(new EnginePluginStub());
  }
}
