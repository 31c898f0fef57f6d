/*
 * The engine's activity sets its main theme and hands itself to EOSSDK before the engine's own
 * onCreate runs. Code that runs during engine startup can therefore already reach it.
 */
package com.syvora.game;

import android.os.Bundle;

import com.evrivel.mobile.eossdk.EOSSDK;

import org.godotengine.godot.GodotActivity;

/** The game's activity: the engine runs in it and creates the plugins that the manifest names. */
public class GodotApp extends GodotActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manifest starts it with the splash theme.
        setTheme(R.style.GodotAppMainTheme);
        EOSSDK.Init(this);
        super.onCreate(savedInstanceState);
    }
}
