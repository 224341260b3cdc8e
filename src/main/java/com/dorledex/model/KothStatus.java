package com.dorledex.model;

/**
 * Lifecycle state of a KOTH. ACTIVE, CAPTURING, CONTESTED and DEATHMATCH count as running; PAUSED
 * is runtime but not running; INACTIVE, FINISHED and STOPPED mean no run is going on.
 */
public enum KothStatus {
    INACTIVE,
    WAITING,
    ACTIVE,
    CAPTURING,
    CONTESTED,
    PAUSED,
    DEATHMATCH,
    FINISHED,
    STOPPED
}
