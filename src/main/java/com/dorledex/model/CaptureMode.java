package com.dorledex.model;

/**
 * TIME counts the seconds the owner holds the hill; POINTS awards points per second instead.
 */
public enum CaptureMode {
    TIME,
    POINTS
}
