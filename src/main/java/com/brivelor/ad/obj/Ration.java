package com.brivelor.ad.obj;

/**
 * One ad network entry of the config.
 */
public class Ration {
    /** The server's id of this network entry. */
    public String nid;
    /** The network type, which picks the adapter. */
    public int type;
    /** The network's id for this app. */
    public String key;
    /** Share of the weighted pick. */
    public double weight;
    /** Rollover order, 1 first. */
    public int priority;
}
