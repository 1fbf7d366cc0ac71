/*
 * Gson adapter that converts java.sql.Date to and from strings in the "MMM d, yyyy" pattern. Gson
 * gets it through FACTORY. JSON null reads back as null, and a null value is written as JSON null.
 * The adapter keeps a single SimpleDateFormat, and every use of it holds the adapter's monitor.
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
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlDateAdapter extends TypeAdapter<Date> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Tests the exact raw type, so subclasses of java.sql.Date get null here and Gson asks
            // its next factory.
            return typeToken.getRawType() == Date.class
                    ? (TypeAdapter<T>) new SqlDateAdapter() : null;
        }
    };

    /**
     * SimpleDateFormat keeps mutable parse state, so read and write both lock on this. The format
     * uses the default locale and time zone, which means month names and the parsed instant follow
     * the device settings.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateAdapter() {
    }

    @Override
    public Date read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        String s = reader.nextString();
        try {
            synchronized (this) {
                java.util.Date utilDate = dateFormat.parse(s);
                // The parsed value is midnight of that day in the default zone. Only its
                // millisecond count is copied into the SQL Date.
                return new Date(utilDate.getTime());
            }
        } catch (ParseException e) {
            // Text that does not fit the pattern becomes a JsonSyntaxException carrying the input
            // and the JSON path of the value just read.
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path "
                    + reader.getPreviousPath(), e);
        }
    }

    @Override
    public void write(JsonWriter writer, Date value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        String dateString;
        synchronized (this) {
            dateString = dateFormat.format(value);
        }
        writer.value(dateString);
    }
}
