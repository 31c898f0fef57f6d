// Stand-in for the Godot engine's plugin base class: the calls a plugin makes on the engine, and
// signals handed to what the game's scripts connected.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;
    private final Map<String, List<Consumer<Object[]>>> connections = new HashMap<>();

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onMainDestroy() {}

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    /** The engine's render thread is not there: the task runs at once. */
    protected void runOnRenderThread(Runnable action) {
        action.run();
    }

    /** What a script's connect(signal, callable) does. */
    public void connect(String signalName, Consumer<Object[]> receiver) {
        connections.computeIfAbsent(signalName, name -> new ArrayList<>()).add(receiver);
    }

    /** Takes only a signal that getPluginSignals declared, with arguments of its types. */
    protected void emitSignal(String signalName, Object... args) {
        // Unlike Godot, where a release build only logs a bad emission and signals reach scripts
        // through the engine, this stub always throws and calls receivers at once, on the caller's
        // thread.
        SignalInfo signal = getPluginSignals().stream()
            .filter(info -> info.getName().equals(signalName)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Signal not declared: " + signalName));
        Class<?>[] types = signal.getParamTypes();
        if (types.length != args.length) throw new IllegalArgumentException("Wrong argument count for " + signalName);
        for (int i = 0; i < args.length; i++) {
            if (!types[i].isInstance(args[i])) throw new IllegalArgumentException("Wrong argument type for " + signalName);
        }
        for (Consumer<Object[]> receiver : connections.getOrDefault(signalName, List.of())) receiver.accept(args);
    }
}
