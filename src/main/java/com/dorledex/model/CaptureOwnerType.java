package com.dorledex.model;

/**
 * Who owns a capture. PLAYER compares player ids; the others compare the resolved team id, so a
 * teammate continues the same capture. Switches over it have no default, so the set is closed.
 */
public enum CaptureOwnerType {
    PLAYER,
    TEAM,
    CLAN,
    FACTION
}
