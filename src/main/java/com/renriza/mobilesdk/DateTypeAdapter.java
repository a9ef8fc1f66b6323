/*
 * Converts Date values to and from the JSON strings Gson reads and writes, each time through a
 * fresh UTC formatter.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the REST API's dates as ISO-8601 UTC text, e.g. "2016-03-01T08:30:00Z".
 */
class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(newFormat().format(date));
    }

    /**
     * Text in another form is logged and gives null.
     */
    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            // Trailing text after the Z is ignored, but fractional seconds or an offset such as
            // +01:00 throw ParseException.
            return newFormat().parse(json.getAsString());
        } catch (ParseException e) {
            LogUtils.println("unreadable date: " + json);
            return null;
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this, local time would be written and read while still labelled Z.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }
}
