// A stand-in of org.bukkit.event.EventHandler so that DorleDex runs here.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method; kept at run time because the plugin manager finds handlers by
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** A handler that ignores cancelled events is skipped once an earlier one cancelled it. */
    boolean ignoreCancelled() default false;
}
