package com.brivelor.ad.obj;

/**
 * Settings of the config that apply to every network.
 */
public class Extra {
    /** Seconds between rotations. */
    public int cycleTime;
    /** 1 = send the location. */
    public int locationOn;
}
