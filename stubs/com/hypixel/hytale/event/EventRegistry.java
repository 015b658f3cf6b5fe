/*
 * Stand-in for the Hytale server's event registry: keeps a plugin's global listeners by event
 * class and calls them when the stand-in host dispatches an event.
 */
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public <E> void registerGlobal(Class<E> eventClass, Consumer<E> listener) {
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>())
            .add(event -> listener.accept(eventClass.cast(event)));
    }

    /**
     * Calls every listener registered for the event's class.
     */
    public void dispatch(Object event) {
        listeners.getOrDefault(event.getClass(), List.of()).forEach(listener -> listener.accept(event));
    }
}
