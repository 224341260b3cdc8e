package com.dorledex.model;

/**
 * What a contested tick does to progress: PAUSE keeps it, RESET clears it with the owner, DECAY
 * takes some of it away.
 */
public enum ContestedBehavior {
    PAUSE,
    RESET,
    DECAY
}
