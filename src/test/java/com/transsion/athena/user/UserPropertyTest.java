/*
 * Checks how UserProperty's builder turns into track data properties: the output key names,
 * birthday formatting under other default locales, ignoring of out-of-range values, and the
 * mapping of ages to buckets. props() reads the properties JSON of toTrackData for each assertion.
 */
package com.transsion.athena.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPropertyTest {

    private static JSONObject props(UserProperty property) {
        return property.toTrackData().getProperties();
    }

    @Test
    public void propertiesBecomeTrackData() throws Exception {
        JSONObject json = props(UserProperty.create().gender(1).education(2).job(22).consumeLabel(2)
                .relationship(3).email("a@b.com").name("n").birthday(2000, 2, 29)
                .addCustomProperty("gender", "x").addCustomProperty("color", "red"));
        // The custom property named "gender" does not replace the built-in value 1 and is also
        // left out of custom, which keeps only color. The email is written under e_mail.
        assertEquals(1, json.getInt("gender"));
        assertEquals("a@b.com", json.getString("e_mail"));
        assertEquals("2000-02-29", json.getString("birthday"));
        assertEquals("{\"color\":\"red\"}", json.getString("custom"));
    }

    @Test
    public void birthdayKeepsAsciiDigitsAndTheGregorianYear() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // Under Arabic and Thai-digit Thai locales the date must still use ASCII digits and
            // the year 2000, not another calendar's year.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            assertEquals("2000-02-29", props(UserProperty.create().birthday(2000, 2, 29)).getString("birthday"));
            Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
            assertEquals("2000-02-29", props(UserProperty.create().birthday(2000, 2, 29)).getString("birthday"));
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void outOfRangeValuesKeepThePreviousOne() throws Exception {
        JSONObject json = props(UserProperty.create().gender(1).gender(2).education(2).education(4)
                .job(3).job(23).ageRange(6).ageRange(7).email("a@b.com").email("nope"));
        assertEquals(1, json.getInt("gender"));
        assertEquals(2, json.getInt("education"));
        assertEquals(3, json.getInt("job"));
        assertEquals(6, json.getInt("age"));
        assertEquals("a@b.com", json.getString("e_mail"));
        // An invalid first value leaves the key out entirely.
        assertFalse(props(UserProperty.create().gender(-1)).has("gender"));
    }

    @Test
    public void agesLandInTheirBuckets() throws Exception {
        // Expected buckets: 17 gives 0, 18 gives 1, 64 gives 5 and 65 gives 6, so 18 and 65 start
        // new buckets.
        assertEquals(0, props(UserProperty.create().age(17)).getInt("age"));
        assertEquals(1, props(UserProperty.create().age(18)).getInt("age"));
        assertEquals(5, props(UserProperty.create().age(64)).getInt("age"));
        assertEquals(6, props(UserProperty.create().age(65)).getInt("age"));
    }
}
