// Stand-in for Flutter's method channel: the handler is kept on the messenger under the
// channel's name, and the Dart side calls it with a MethodCall and a Result.
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);
  }

  public static class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
      return (T) arguments;
    }
  }
}
