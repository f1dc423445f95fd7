// Stand-in for the Reyun tracking SDK's TrackingType.
package com.reyun.tracking.stats;

public enum TrackingType {
    Tracking
}
