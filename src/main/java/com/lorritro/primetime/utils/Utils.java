/*
 * Wraps one shared Gson instance whose Date adapter writes every Date as an ISO 8601 string with
 * milliseconds. The adapter reads back either such a string or a JSON number of epoch
 * milliseconds. fromJson logs parse failures and returns null for them, so a null result can mean
 * bad input as well as JSON null.
 */
package com.lorritro.primetime.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.lorritro.primetime.app.AppLog;
import com.lorritro.primetime.utils.json.ApiDate;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.Date;

/**
 * JSON of the API models and the caches. Dates, ApiDate included, are ISO 8601 strings; epoch
 * milliseconds are read too.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * registerTypeHierarchyAdapter also sends subclasses of Date, such as ApiDate, to this
     * adapter; registerTypeAdapter would match Date alone.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Date.class, new DateAdapter())
            .create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns null when the JSON does not parse.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException ex) {
            AppLog.e(TAG, "fromJson", ex);
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // The cast selects the Type overload; without it this call would resolve to itself and
        // recurse.
        return fromJson(json, (Type) clazz);
    }

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(ISO8601Utils.format(src, true));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                JsonPrimitive value = json.getAsJsonPrimitive();
                // A JSON number counts as epoch milliseconds, so 1500 becomes a Date 1.5 seconds
                // after the epoch. Any other primitive is parsed as ISO 8601 from its first
                // character.
                Date date = value.isNumber() ? new Date(value.getAsLong())
                        : ISO8601Utils.parse(value.getAsString(), new ParsePosition(0));
                // Fields declared as ApiDate reach this adapter too. The parsed time is copied
                // into a new ApiDate so Gson can assign it to such a field.
                if (typeOfT == ApiDate.class) {
                    ApiDate apiDate = new ApiDate();
                    apiDate.setTime(date.getTime());
                    return apiDate;
                }
                return date;
            } catch (Exception ex) {
                throw new JsonParseException(json.toString(), ex);
            }
        }
    }
}
