// Stand-in for the Godot engine's host activity: it starts the engine stand-in, which creates the
// plugins, and tells them when the activity is destroyed. Nothing is rendered.
package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        godot.createPlugins();
    }

    public Godot getGodot() {
        return godot;
    }

    /**
     * Only destruction reaches plugins; Godot also passes them pause and resume.
     */
    @Override
    protected void onDestroy() {
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onMainDestroy();
        super.onDestroy();
    }
}
