/*
 * Fluent builder for optional user profile attributes. Each setter checks its input and silently
 * keeps the previous value when the input is out of range or fails a pattern; -1 or null means
 * unset. toTrackData writes only the attributes that were set, plus any custom pairs as one JSON
 * string.
 */
package com.transsion.athena.user;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.transsion.athena.data.TrackData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProperty {
    /**
     * Exclusive upper age bounds, paired by index with the codes in ageValues.
     */
    private int[] ageArray;
    private int[] ageValues;
    private int ageRange;
    private String birthday;
    private int consumeLabel;
    private String email;
    private int education;
    private int gender;
    private int job;
    private JSONObject customProperties;
    private String phone;
    private String picture;
    private int relationship;
    private String userName;

    private UserProperty() {
        gender = -1;
        ageArray = new int[]{18, 25, 35, 45, 55, 65, 200};
        ageValues = new int[]{0, 1, 2, 3, 4, 5, 6};
        ageRange = -1;
        education = -1;
        job = -1;
        consumeLabel = -1;
        relationship = -1;
    }

    public static UserProperty create() {
        return new UserProperty();
    }

    /**
     * Only 0 or 1 is accepted; anything else keeps the earlier value.
     */
    public UserProperty gender(int value) {
        if (value == 0 || value == 1) {
            gender = value;
        }
        return this;
    }

    public UserProperty birthday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        // The month argument is 1-based. Calendar is lenient by default, so birthday(2000, 13, 1)
        // becomes "2001-01-01".
        calendar.set(year, month - 1, day);
        birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
        return this;
    }

    public UserProperty ageRange(int value) {
        // Same 0–6 codes that age() produces.
        if (value >= 0 && value <= 6) {
            ageRange = value;
        }
        return this;
    }

    // maps the age to the first range whose upper bound is above it
    public UserProperty age(int value) {
        // Examples: 17 gives 0; 30 gives 2, since 30 < 35 at index 2; 64 gives 5 and 65 gives 6.
        // Any negative age gives 0.
        int length = ageValues.length;
        for (int index = 0; index < length; index++) {
            if (value < ageArray[index]) {
                ageRange = ageValues[index];
                return this;
            }
        }
        // Reached only for ages of 200 or more, which map to the last code, 6.
        ageRange = ageValues[length - 1];
        return this;
    }

    public UserProperty education(int value) {
        if (value >= 0 && value <= 3) {
            education = value;
        }
        return this;
    }

    public UserProperty job(int value) {
        if (value >= 0 && value <= 22) {
            job = value;
        }
        return this;
    }

    public UserProperty email(String value) {
        // An address that does not match the platform email pattern leaves the earlier value in
        // place.
        if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            email = value;
        }
        return this;
    }

    public UserProperty phone(String value) {
        if (Patterns.PHONE.matcher(value).matches()) {
            phone = value;
        }
        return this;
    }

    /**
     * Name and picture are stored without any check.
     */
    public UserProperty name(String value) {
        userName = value;
        return this;
    }

    public UserProperty picture(String value) {
        picture = value;
        return this;
    }

    public UserProperty consumeLabel(int value) {
        if (value >= 0 && value <= 2) {
            consumeLabel = value;
        }
        return this;
    }

    public UserProperty relationship(int value) {
        if (value >= 0 && value <= 3) {
            relationship = value;
        }
        return this;
    }

    /**
     * An empty key is ignored; reusing a key replaces its earlier value, and a JSONException is
     * swallowed.
     */
    public UserProperty addCustomProperty(@NonNull String key, @NonNull String value) {
        if (TextUtils.isEmpty(key)) {
            return this;
        }
        if (customProperties == null) {
            customProperties = new JSONObject();
        }
        try {
            customProperties.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * Email goes out under "e_mail" and the age range under "age".
     */
    public TrackData toTrackData() {
        TrackData trackData = new TrackData();
        try {
            if (gender != -1) {
                trackData.add("gender", gender);
            }
            if (!TextUtils.isEmpty(birthday)) {
                trackData.add("birthday", birthday);
            }
            if (ageRange != -1) {
                trackData.add("age", ageRange);
            }
            if (education != -1) {
                trackData.add("education", education);
            }
            if (job != -1) {
                trackData.add("job", job);
            }
            if (!TextUtils.isEmpty(email)) {
                trackData.add("e_mail", email);
            }
            if (!TextUtils.isEmpty(phone)) {
                trackData.add("phone", phone);
            }
            if (!TextUtils.isEmpty(userName)) {
                trackData.add("name", userName);
            }
            if (!TextUtils.isEmpty(picture)) {
                trackData.add("picture", picture);
            }
            if (consumeLabel != -1) {
                trackData.add("consume_label", consumeLabel);
            }
            if (relationship != -1) {
                trackData.add("relationship", relationship);
            }
            if (customProperties == null || customProperties.length() <= 0) {
                return trackData;
            }
            // custom keys that clash with a standard property are skipped
            JSONObject custom = new JSONObject();
            Iterator<String> keys = customProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = customProperties.getString(key);
                // Checks only keys already added to trackData above, so a custom "job" is kept
                // when job was never set.
                if (!trackData.has(key)) {
                    custom.put(key, value);
                }
            }
            if (custom.length() > 0) {
                // The custom map is stored as a string value, not as a nested object.
                trackData.add("custom", custom.toString());
            }
            return trackData;
        } catch (JSONException e) {
            e.printStackTrace();
            return trackData;
        }
    }
}
