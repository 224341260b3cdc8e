// A stand-in of Paper's io.papermc.paper.entity.TeleportFlag so that DorleDex runs here.
package io.papermc.paper.entity;

/**
 * What a teleport keeps of the entity.
 */
public interface TeleportFlag {

    /**
     * The entity's own state.
     */
    enum EntityState implements TeleportFlag {
        /** The riders go along; without it an entity that carries riders is not teleported. */
        RETAIN_PASSENGERS
    }
}
