/*
 * Gson adapter for java.sql.Timestamp that keeps no format of its own and relies on whatever
 * adapter the same Gson instance uses for java.util.Date. Reading gets a Date from that adapter
 * and copies its milliseconds into a new Timestamp. Writing hands the Timestamp over directly,
 * since it is a Date subclass. Precision below one millisecond is not carried through a read.
 */
package app.json.sql;

import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampAdapter extends TypeAdapter<Timestamp> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Timestamp.class) {
                // The Date adapter is looked up once, when the factory first matches, so any Date
                // adapter registered on this Gson also shapes Timestamp JSON.
                TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
                return (TypeAdapter<T>) new SqlTimestampAdapter(dateTypeAdapter);
            }
            return null;
        }
    };

    private final TypeAdapter<Date> dateAdapter;

    private SqlTimestampAdapter(TypeAdapter<Date> dateAdapter) {
        this.dateAdapter = dateAdapter;
    }

    @Override
    public Timestamp read(JsonReader reader) throws IOException {
        java.util.Date date = dateAdapter.read(reader);
        // A null from the Date adapter stays null instead of being wrapped.
        return date != null ? new Timestamp(date.getTime()) : null;
    }

    @Override
    public void write(JsonWriter writer, Timestamp value) throws IOException {
        dateAdapter.write(writer, value);
    }
}
