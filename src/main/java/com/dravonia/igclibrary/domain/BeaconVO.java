/*
 * Holds one beacon's UUID, major and minor and bases both equality and hash code on all three, so
 * repeated sightings of one beacon collapse to a single element in a hash set.
 */
package com.dravonia.igclibrary.domain;

import java.util.Objects;

/**
 * One beacon seen in a scan. Equal UUID, major and minor mean the same beacon, so a set keeps it
 * once however often it advertises.
 */
public class BeaconVO {
    private final String uuid;
    private final int major;
    private final int minor;

    public BeaconVO(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconVO)) return false;
        BeaconVO other = (BeaconVO) o;
        // Objects.equals treats two null UUIDs as equal, so such beacons then match on major and
        // minor alone.
        return major == other.major && minor == other.minor && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, major, minor);
    }
}
