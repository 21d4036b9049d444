package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Turns the values an app hands to the library (bundle values, maps, lists, arrays, dates) into
 * values that a JSONObject accepts.
 */
public class JsonConverter {

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceUtil.getSharedPreferences(context);
    }

    /**
     * Null becomes JSONObject.NULL; maps and bundles become objects; collections and arrays become
     * arrays; dates become their time in milliseconds; enums their name; other types their text.
     * @throws JSONException for a number JSON cannot hold (NaN, infinity), also when nested
     */
    public static Object toJsonValue(Object value) throws JSONException {
        // JSONObject.NULL is recognised by identity and passed on as it is.
        if (value == null || value == JSONObject.NULL)
            return JSONObject.NULL;
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Boolean)
            return value;
        if (value instanceof Number) {
            // Called only for its check: it throws JSONException for NaN or infinity, and its
            // result is dropped.
            JSONObject.numberToString((Number) value);
            return value;
        }
        // Checked after String, so a StringBuilder and the like become plain text.
        if (value instanceof Character || value instanceof CharSequence)
            return value.toString();
        // All three date kinds become milliseconds since the epoch, as a long.
        if (value instanceof Datetime)
            return ((Datetime) value).getTime();
        if (value instanceof Date)
            return ((Date) value).getTime();
        if (value instanceof Calendar)
            return ((Calendar) value).getTimeInMillis();
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            // Keys become text with String.valueOf, so a null key becomes "null". When two keys
            // give the same text, the later one in iteration order wins.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            return json;
        }
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet())
                json.put(key, toJsonValue(bundle.get(key)));
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value)
                json.put(toJsonValue(item));
            return json;
        }
        // Primitive arrays too: Array.get boxes each element.
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++)
                json.put(toJsonValue(Array.get(value, i)));
            return json;
        }
        // Any other type becomes its toString text, so nothing is refused here.
        return value.toString();
    }
}
