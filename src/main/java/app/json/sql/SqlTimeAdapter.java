/*
 * Gson adapter that converts java.sql.Time to and from 12-hour strings in the "hh:mm:ss a" form,
 * for example "03:15:00 PM". Gson gets it through FACTORY. Nulls pass through both ways. The
 * adapter keeps a single SimpleDateFormat, and every use of it holds the adapter's monitor.
 */
package app.json.sql;

import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlTimeAdapter extends TypeAdapter<Time> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Matches java.sql.Time exactly; any other type gets null, so another factory handles
            // it.
            return typeToken.getRawType() == Time.class
                    ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
        }
    };

    /**
     * The "a" field reads and writes the AM/PM marker in the default locale. Without it, "hh"
     * could not tell morning from afternoon.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeAdapter() {
    }

    @Override
    public Time read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        String s = reader.nextString();
        try {
            synchronized (this) {
                // With no date fields in the pattern, the parsed value falls on the epoch day in
                // the default zone, so the date part of the result is only a placeholder.
                java.util.Date date = timeFormat.parse(s);
                return new Time(date.getTime());
            }
        } catch (ParseException e) {
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path "
                    + reader.getPreviousPath(), e);
        }
    }

    @Override
    public void write(JsonWriter writer, Time value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        String timeString;
        synchronized (this) {
            // Only hours, minutes, seconds and the marker are written, so any date part and any
            // milliseconds in value are dropped.
            timeString = timeFormat.format(value);
        }
        writer.value(timeString);
    }
}
