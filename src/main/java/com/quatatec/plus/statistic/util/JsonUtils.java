/*
 * Holds one shared Gson, built with inner-class serialization disabled, for typed parsing, along
 * with an org.json helper that falls back to an empty object on bad input.
 */
package com.quatatec.plus.statistic.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json工具类
 */
public final class JsonUtils {

    public static Gson gson = new GsonBuilder().disableInnerClassSerialization().create();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        // A null string returns null without reaching Gson. Malformed JSON still throws from Gson.
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, classOfT);
    }

    /**
     * The Type overload serves generic targets such as lists, which a Class object cannot
     * describe.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, typeOfT);
    }

    public static JSONObject parseJsonObject(String value) {
        // Never returns null: empty input, the literal "null", and unparsable text all produce a
        // new empty JSONObject.
        JSONObject returnObject = new JSONObject();
        if (TextUtils.isEmpty(value)) {
            return returnObject;
        }
        if ("null".equals(value)) {
            return returnObject;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return returnObject;
        }
    }
}
