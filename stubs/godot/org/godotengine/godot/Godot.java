// Stand-in for the Godot engine (its engine is native code for phones and cannot run on the JVM):
// holds the host activity and the plugins that the manifest names, found by their name as the
// game's scripts find them.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

    Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The plugin of that name, as a script's Engine.get_singleton(name) gives it, or null. */
    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    Collection<GodotPlugin> getPlugins() {
        return plugins.values();
    }

    /** Creates each plugin that the manifest's meta-data org.godotengine.plugin.v2.<name> names by class. */
    void createPlugins() {
        try {
            Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) return;
            for (String key : metaData.keySet()) {
                if (!key.startsWith(PLUGIN_PREFIX)) continue;
                GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                    .getConstructor(Godot.class).newInstance(this);
                plugins.put(plugin.getPluginName(), plugin);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A plugin that cannot be created stops start-up here, unlike Godot, which logs the
            // failure and goes on loading the other plugins.
            throw new IllegalStateException("Plugin could not be created", e);
        }
    }
}
