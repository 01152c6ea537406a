package de.elvivio.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.TimeZone;

/**
 * One Gson for the whole framework. Dates are written as ISO-8601 with offset and read from
 * ISO-8601 (date only or with time) or epoch milliseconds.
 */
public final class JsonUtils {

    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            if (date == null) {
                out.nullValue();
            } else {
                out.value(ISO8601Utils.format(date, false, TimeZone.getDefault()));
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.NUMBER) {
                return new Date(in.nextLong());
            }
            try {
                return ISO8601Utils.parse(in.nextString(), new ParsePosition(0));
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
    }).create();

    private JsonUtils() {
    }

    public static String createFrom(Object o) {
        return gson.toJson(o);
    }

    /** Null for null or empty content and for content that does not parse into the type. */
    public static <T> T readFromContent(String content, Class<T> type) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(content, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
