/*
 * Checks that the three SQL type adapter factories write java.sql Date, Time and Timestamp fields
 * through Gson and read them back. In the US locale, Date is written as a medium date and Time as
 * a twelve-hour time with seconds. Timestamp follows the pattern given to setDateFormat. A string
 * that does not parse fails with a JsonSyntaxException naming the field's JSON path.
 */
package app.json.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SqlAdaptersTest {
    static class Record {
        Date day;
        Time at;
        Timestamp stamp;
    }

    private Locale saved;
    private Gson gson;

    @Before
    public void setUp() {
        Host.system();
        saved = Locale.getDefault();
        // The Date and Time texts depend on the default locale, so it is fixed to US here and the
        // earlier one restored in tearDown. Without that restore, later tests in the same JVM
        // would run in US.
        Locale.setDefault(Locale.US);
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm")
                .registerTypeAdapterFactory(SqlDateAdapter.FACTORY)
                .registerTypeAdapterFactory(SqlTimeAdapter.FACTORY)
                .registerTypeAdapterFactory(SqlTimestampAdapter.FACTORY)
                .create();
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /** A record with SQL date, time and timestamp fields is written in their formats and read back. */
    @Test
    public void recordRoundTrip() {
        Record record = new Record();
        record.day = Date.valueOf("2024-01-05");
        record.at = Time.valueOf("13:05:09");
        // The timestamp pattern keeps only minutes, so this round trip holds only because the
        // seconds are zero; 07:45:30 would be written as 07:45.
        record.stamp = Timestamp.valueOf("2024-03-02 07:45:00");
        String json = gson.toJson(record);
        assertEquals("{\"day\":\"Jan 5, 2024\",\"at\":\"01:05:09 PM\",\"stamp\":\"2024-03-02 07:45\"}", json);
        Record back = gson.fromJson(json, Record.class);
        assertEquals(record.day, back.day);
        assertEquals(record.at, back.at);
        assertEquals(record.stamp, back.stamp);
        // A JSON null reads back as a null field.
        assertEquals(null, gson.fromJson("{\"day\":null}", Record.class).day);
    }

    /** A value that is not a date names the field it was read from. */
    @Test
    public void badValueNamesItsPath() {
        try {
            // An ISO date is not in the medium form the Date field is written in, so reading fails
            // and the message names $.day.
            gson.fromJson("{\"day\":\"2024-01-05\"}", Record.class);
            fail();
        } catch (JsonSyntaxException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("at path $.day"));
        }
        try {
            gson.fromJson("{\"at\":\"25 o'clock\"}", Record.class);
            fail();
        } catch (JsonSyntaxException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("at path $.at"));
        }
    }
}
