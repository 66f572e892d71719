// Stand-in for Fabric API: an event keeping its listeners; the host fires them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /**
     * Fabric's own Event exposes an invoker, not its listener list.
     */
    public List<T> listeners() { return listeners; }
}
