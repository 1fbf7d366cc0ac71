/*
 * Exercises TreeTypeAdapter and RuntimeTypeWrapper with Gson. gsonWith registers a factory that
 * returns a TreeTypeAdapter only for Point and passes itself as the factory to skip. As a result,
 * a missing serializer or deserializer falls back to the next adapter Gson finds. Point is written
 * as one "x,y" string, and the deserializer splits it back while counting its own calls.
 */
package json.adapter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeTypeAdapterTest {
    static class Point {
        int x;
        int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    static class Base {
        int a = 1;
    }

    static class Sub extends Base {
        int b = 2;
    }

    private int deserialized;

    /**
     * Point(1, 2) becomes the JSON string "1,2".
     */
    private final JsonSerializer<Point> serializer = (src, type, context) -> new JsonPrimitive(src.x + "," + src.y);

    private final JsonDeserializer<Point> deserializer = (json, type, context) -> {
        // Counts calls so a test can show the deserializer was skipped; JUnit creates a new test
        // instance per method, so each test starts at 0.
        deserialized++;
        String[] parts = json.getAsString().split(",");
        return new Point(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    };

    @Before
    public void setUp() {
        Host.system();
    }

    private Gson gsonWith(JsonSerializer<Point> ser, JsonDeserializer<Point> deser) {
        return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // Returning null for other types leaves them to Gson's usual adapters, so a
                // List<Point> is handled by the collection adapter and only its elements go
                // through the tree adapter.
                return type.getRawType() == Point.class
                        ? (TypeAdapter<T>) new TreeTypeAdapter<>(ser, deser, gson, (TypeToken<Point>) type, this)
                        : null;
            }
        }).create();
    }

    /** A custom serializer and deserializer run through the element tree, also inside a list. */
    @Test
    public void customTreeRoundTrip() {
        Gson gson = gsonWith(serializer, deserializer);
        Type listType = new TypeToken<List<Point>>() { }.getType();
        String json = gson.toJson(Arrays.asList(new Point(1, 2), new Point(3, 4)), listType);
        assertEquals("[\"1,2\",\"3,4\"]", json);
        List<Point> back = gson.fromJson(json, listType);
        assertEquals(3, back.get(1).x);
        assertEquals(4, back.get(1).y);
    }

    /** A missing deserializer reads with the next adapter (field by field); JSON null never reaches a deserializer. */
    @Test
    public void missingSideFallsBackAndNullSkipsDeserializer() {
        Point point = gsonWith(serializer, null).fromJson("{\"x\":5,\"y\":6}", Point.class);
        assertEquals(5, point.x);
        assertEquals(6, point.y);
        assertEquals("{\"x\":7,\"y\":8}", gsonWith(null, deserializer).toJson(new Point(7, 8)));
        // JSON null yields null without calling the deserializer, so the count is still 0 after
        // this test's reads.
        assertNull(gsonWith(serializer, deserializer).fromJson("null", Point.class));
        assertEquals(0, deserialized);
    }

    /** A value declared as the base class is written with its own class's fields. */
    @Test
    public void runtimeTypeWinsOverDeclaredReflectiveType() throws Exception {
        Gson gson = new Gson();
        RuntimeTypeWrapper<Base> wrapper = new RuntimeTypeWrapper<>(gson, gson.getAdapter(Base.class), Base.class);
        StringWriter out = new StringWriter();
        wrapper.write(new JsonWriter(out), new Sub());
        // Sub's field comes before Base's, and both appear, because the wrapper writes with the
        // reflective adapter of the runtime class Sub; the declared Base adapter would write only
        // "a".
        assertEquals("{\"b\":2,\"a\":1}", out.toString());
    }
}
