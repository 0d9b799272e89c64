// Стенд-ин Fabric API: событие со списком слушателей; invoker() вызывает их всех по порядку.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> factory) {
        this.invoker = factory.apply(listeners);
    }

    public static <T> Event<T> create(Function<List<T>, T> factory) {
        return new Event<>(factory);
    }

    /**
     * There is no phase ordering: listeners run in registration order, and there is no
     * register(phase, listener) overload as in Fabric API.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
