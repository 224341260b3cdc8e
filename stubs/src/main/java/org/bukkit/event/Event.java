// A stand-in of org.bukkit.event.Event so that DorleDex runs here.
package org.bukkit.event;

/**
 * Something that happened on the server and is handed to listeners. An asynchronous event is
 * fired off the main thread.
 */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    /** What a listener allows for one part of an interaction. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
