/*
 * Stand-in for the Google AdMob Ads SDK, an ad service that is not rebuilt here: only the members
 * this library calls, so that its adapter runs. Not shipped in the library jar.
 */
package com.google.ads;

import android.location.Location;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps what the request carries, for a test to read back.
 */
public class AdRequest {
    public enum Gender {
        MALE, FEMALE
    }

    public enum ErrorCode {
        INVALID_REQUEST
    }

    private final Set<String> testDevices = new HashSet<String>();
    private Gender gender;
    private String birthday;
    private Location location;
    private Set<String> keywords;

    public AdRequest addTestDevice(String testDevice) {
        testDevices.add(testDevice);
        return this;
    }

    public AdRequest setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public AdRequest setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    public AdRequest setLocation(Location location) {
        this.location = location;
        return this;
    }

    public AdRequest setKeywords(Set<String> keywords) {
        this.keywords = keywords;
        return this;
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public Gender getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public Location getLocation() {
        return location;
    }

    public Set<String> getKeywords() {
        return keywords;
    }
}
