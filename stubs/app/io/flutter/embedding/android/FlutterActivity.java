// Stand-in for the Flutter embedding's activity base (no Flutter engine can be had here). It
// creates the engine in onCreate, hands it to configureFlutterEngine, and destroys it with the
// activity.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new FlutterEngine();
    configureFlutterEngine(engine);
  }

  @Override
  protected void onDestroy() {
    engine.destroy();
    super.onDestroy();
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  /** The engine that the Dart side reaches the channels through. */
  public FlutterEngine getFlutterEngine() {
    return engine;
  }
}
