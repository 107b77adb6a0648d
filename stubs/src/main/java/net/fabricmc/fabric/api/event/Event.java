/*
 * Stand-in for Fabric's Event: listeners registered in order and one invoker that calls them all.
 * clearAll empties every event, so a new host in the same JVM starts with none.
 */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    public static void clearAll() {
        ALL.forEach(e -> e.listeners.clear());
    }
}
