package app.plugin;

import pluginapi.EnginePlugin;

/**
 * Both lifecycle callbacks are empty, so attaching or detaching has no effect.
 */
public class EnginePluginStub implements EnginePlugin {

  @Override
  public void onAttachedToEngine(EnginePlugin.EngineBinding binding) {

  }

  @Override
  public void onDetachedFromEngine(EnginePlugin.EngineBinding binding) {

  }

}
