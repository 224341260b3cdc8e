package com.dorledex.model;

/**
 * What happens to progress when a different owner takes over: RESET starts from zero, DECAY
 * halves it.
 */
public enum ProgressMode {
    RESET,
    DECAY
}
