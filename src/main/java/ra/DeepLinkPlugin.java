/*
 * Opens a method channel on the engine's messenger when attached and drops it when detached;
 * sendLink and sendFilePath call "onLink" or "onFilePath" on it with the string as the only
 * argument.
 */
package ra;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/** Hands links and file paths to Flutter; nothing is sent while it is detached. */
public final class DeepLinkPlugin implements FlutterPlugin {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.belrania.recipe/deeplink");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    public final void sendLink(String link) {
        // The channel is null before attach and after detach, and the value is then dropped rather
        // than kept for later.
        if (channel != null) {
            channel.invokeMethod("onLink", link);
        }
    }

    public final void sendFilePath(String path) {
        if (channel != null) {
            channel.invokeMethod("onFilePath", path);
        }
    }
}
