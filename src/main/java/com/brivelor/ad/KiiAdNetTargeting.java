package com.brivelor.ad;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide static state shared by every layout and adapter; each adapter reads it when it
 * builds a request. resetData() restores the defaults.
 */
public class KiiAdNetTargeting {
    /**
     * Enum to indicate a user's gender.
     */
    public interface Gender {
        public static final int UNKNOWN = 0;

        public static final int MALE = 1;

        public static final int FEMALE = 2;
    }

    private static boolean testMode;
    private static int gender;
    private static String postalCode;
    private static Set<String> keywordSet;
    private static String keywords;
    private static GregorianCalendar birthDate;

    static {
        resetData();
    }

    public static void resetData() {
        testMode = false;
        gender = Gender.UNKNOWN;
        birthDate = null;
        postalCode = null;
        keywords = null;
        keywordSet = null;
    }

    /**
     * Get the testMode value.
     */
    public static boolean getTestMode() {
        return testMode;
    }

    /**
     * Testing Mode: If true, the ad network may send sample ads rather
     * than real ads.
     */
    public static void setTestMode(boolean testMode) {
        KiiAdNetTargeting.testMode = testMode;
    }

    /**
     * Get the gender value.
     */
    public static int getGender() {
        return gender;
    }

    /**
     * User gender: values outside the known range are stored as unknown.
     */
    public static void setGender(int gender) {
        // Accepts only 0 to 2, the Gender constants; anything else is stored as UNKNOWN.
        if (gender < Gender.UNKNOWN || gender > Gender.FEMALE) {
            gender = Gender.UNKNOWN;
        }
        KiiAdNetTargeting.gender = gender;
    }

    /**
     * Get the age value.
     */
    public static int getAge() {
        int age = -1;

        if (birthDate != null) {
            // Full years: one less while this year's birthday is still ahead. Returns -1 when no
            // birth date is set.
            Calendar today = Calendar.getInstance();
            age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
            if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
                    || (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        }

        return age;
    }

    /**
     * Get the birthdate value.
     */
    public static GregorianCalendar getBirthDate() {
        return birthDate;
    }

    /**
     * User birthdate: Ex. GregorianCalendar(1974, Calendar.JANUARY, 1)
     */
    public static void setBirthDate(GregorianCalendar birthDate) {
        KiiAdNetTargeting.birthDate = birthDate;
    }

    /**
     * User age: estimate as beginning of birth year
     * so more accurate keyword birthdate should be used (if you have one)
     */
    public static void setAge(int age) {
        // Stores January 1 of (current year - age), so getAge() returns exactly age within the
        // same calendar year.
        birthDate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
    }

    /**
     * Get the postal code value
     */
    public static String getPostalCode() {
        return postalCode;
    }

    /**
     * User postal code.
     */
    public static void setPostalCode(String postalCode) {
        KiiAdNetTargeting.postalCode = postalCode;
    }

    /**
     * Get the keyword set value
     */
    public static Set<String> getKeywordSet() {
        // Returns the stored set itself, so changes made by the caller alter the targeting.
        return keywordSet;
    }

    /**
     * Get the keywords value
     */
    public static String getKeywords() {
        return keywords;
    }

    /**
     * Keyword set (alternative to keywords): one keyword/phrase per entry.
     */
    public static void setKeywordSet(Set<String> keywordSet) {
        KiiAdNetTargeting.keywordSet = keywordSet;
    }

    /**
     * Keywords should be entered as a single string with keywords/phrases
     * separated by commas.  Ex.: "infield fly, tenor sax".
     */
    public static void setKeywords(String keywords) {
        KiiAdNetTargeting.keywords = keywords;
    }

    /**
     * Supply single keywords one at a time; they are added to the keyword set.
     */
    public static void addKeyword(String keyword) {
        // Created on first use. If setKeywordSet stored a caller's set, keywords are added to that
        // set. The keywords string is kept separately and is not touched.
        if (keywordSet == null) {
            keywordSet = new HashSet<String>();
        }
        keywordSet.add(keyword);
    }
}
