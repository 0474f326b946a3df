// Stand-in for Flutter's binary messenger: it keeps each channel's handler by channel name, so
// that the Dart side can reach it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, Object> handlers = new HashMap<>();

  public void setMessageHandler(String channel, Object handler) {
    handlers.put(channel, handler);
  }

  public Object getMessageHandler(String channel) {
    return handlers.get(channel);
  }
}
