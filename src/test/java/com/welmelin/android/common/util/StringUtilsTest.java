package com.welmelin.android.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone-number match that the duplicate check of the mobility screen and the SIP side use.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void phoneNumbersMatchAcrossUriFormSeparatorsAndCountryCode() {
        assertTrue(StringUtils.isPhoneMatch("sip:+15550100201@localhost;user=phone", "+1 555 0100-201"));
        assertTrue(StringUtils.isPhoneMatch("tel:5550100201", "+15550100201"));
        assertTrue(StringUtils.isPhoneMatch("2001", "sip:2001@localhost"));
        assertFalse(StringUtils.isPhoneMatch("+15550100201", "+15550100301"));
        assertFalse(StringUtils.isPhoneMatch("sip:2001@localhost", "sip:2002@localhost"));
        assertFalse(StringUtils.isPhoneMatch(null, "2001"));
        assertFalse(StringUtils.isPhoneMatch("", ""));
    }
}
