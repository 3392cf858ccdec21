package com.branovex.android;

/**
 * Base class for plugins of the branoVex SDK.
 * <p>
 * {@link #register()} is called immediately when the plugin is passed to
 * {@link PlayerSDK#register(Plugin)}.
 * </p>
 *
 * @see PlayerSDK#register(Plugin)
 */
public abstract class Plugin {
    /**
     * Called on the thread that passes the plugin to PlayerSDK.register(Plugin). The SDK does not
     * keep the plugin.
     */
    protected abstract void register();
}
