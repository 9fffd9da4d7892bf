/*
 * Checks that the age taken from a birth date counts only completed years, and that setAge
 * overrides it.
 */
package com.brivelor.ad;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class KiiAdNetTargetingTest {
    /**
     * Targeting is static, so each test clears it.
     */
    @After
    public void reset() {
        KiiAdNetTargeting.resetData();
    }

    @Test
    public void ageCountsFullYears() {
        GregorianCalendar birthday = new GregorianCalendar();
        birthday.add(Calendar.YEAR, -20);
        KiiAdNetTargeting.setBirthDate(birthday);
        assertEquals(20, KiiAdNetTargeting.getAge());

        GregorianCalendar tomorrow = (GregorianCalendar) birthday.clone();
        // One day short of the 20th birthday, so 19.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        KiiAdNetTargeting.setBirthDate(tomorrow);
        assertEquals(19, KiiAdNetTargeting.getAge());

        // setAge replaces the result taken from the birth date.
        KiiAdNetTargeting.setAge(33);
        assertEquals(33, KiiAdNetTargeting.getAge());
    }
}
