/*
 * Adapts a pair of tree-based JsonSerializer and JsonDeserializer callbacks to Gson's streaming
 * TypeAdapter API. Each direction uses its callback when one was given and otherwise falls back to
 * a delegate adapter, which is fetched lazily from the Gson instance. With a callback, read
 * buffers the whole next value into a JsonElement tree before deserializing, and write builds a
 * tree before streaming it out. JSON null and Java null are handled here and never reach the
 * callbacks.
 */
package json.adapter2;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class TreeTypeAdapter<T> extends TypeAdapter<T> {
    private final TypeToken<T> typeToken;
    private final JsonSerializer<T> serializer;
    private final JsonDeserializer<T> deserializer;
    final Gson gson;
    private final TypeAdapterFactory factory;
    /**
     * One shared context instance is handed to every serializer and deserializer call, and it
     * routes nested work back to the same Gson.
     */
    private final FactoryMarker marker = new FactoryMarker();

    private volatile TypeAdapter<T> delegate;

    public TreeTypeAdapter(JsonSerializer<T> serializer,
                           JsonDeserializer<T> deserializer,
                           Gson gson,
                           TypeToken<T> typeToken,
                           TypeAdapterFactory factory
    ) {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.factory = factory;
    }

    private TypeAdapter<T> delegate() {
        TypeAdapter<T> d = delegate;
        // Looked up on first need and then cached. Passing the factory to getDelegateAdapter makes
        // Gson pick the next matching adapter after it, so this adapter is not handed back to
        // itself. Concurrent first calls may each perform the lookup.
        return d != null ? d : (delegate = (TypeAdapter<T>) gson.getDelegateAdapter(factory, typeToken));
    }


    @Override
    public T read(JsonReader in) throws IOException {
        if (deserializer == null) {
            // 没有自定义反序列化器时，交给委托适配器处理
            return delegate().read(in);
        }

        /**
         * Json模型树， 将数据一波放进来
         */
        JsonElement value = Streams.parse(in);
        if (value.isJsonNull()) {
            return null;
        } else {
            return (T) deserializer.deserialize(value, typeToken.getType(), marker);
        }
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        final JsonSerializer<T> s = serializer;
        if (s == null) {
            delegate().write(out, value);
            return;
        }

        if (value == null) {
            out.nullValue();
        } else {
            JsonElement tree = s.serialize(value, typeToken.getType(), marker);
            Streams.write(tree, out);  // 直接放入输出源
        }
    }

    // 传给序列化器和反序列化器的上下文
    private final class FactoryMarker implements JsonSerializationContext, JsonDeserializationContext {
        @Override public JsonElement serialize(Object src) {
            return gson.toJsonTree(src);
        }

        @Override public JsonElement serialize(Object src, java.lang.reflect.Type typeOfSrc) {
            return gson.toJsonTree(src, typeOfSrc);
        }

        @Override public <R> R deserialize(JsonElement json, java.lang.reflect.Type typeOfT) {
            return gson.fromJson(json, typeOfT);
        }
    }
}
