package json.adapter2;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Serializes with the adapter for the runtime type of the value where that is preferable
 * to the adapter for the declared type.
 */
final class RuntimeTypeWrapper<T> extends TypeAdapter<T> {
    private final Gson gson;
    private final TypeAdapter<T> delegate;
    private final Type type;

    RuntimeTypeWrapper(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    /**
     * Uses the value's class only when the value is non-null and the declared type is Object, a
     * type variable or a plain Class. Declared List<String> with an ArrayList keeps List<String>;
     * declared Object holding a String gives String.class.
     */
    private Type getRuntimeType(Type type, Object value) {
        return value == null || type != Object.class && !(type instanceof TypeVariable)
                && !(type instanceof Class) ? type : value.getClass();
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Reads always use the declared-type adapter, because no value exists yet whose class
        // could be inspected.
        return delegate.read(in);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter out, T value) throws IOException {
        // Order of preference for choosing type adapters
        // First preference: a type adapter registered for the runtime type
        // Second preference: a type adapter registered for the declared type
        // Third preference: reflective type adapter for the runtime type (if it is a subclass)
        // Fourth preference: reflective type adapter for the declared type

        TypeAdapter chosen = delegate;
        Type runtimeType = getRuntimeType(type, value);
        // This is an identity check. When the value's class is the declared Class itself, no
        // second adapter lookup happens.
        if (runtimeType != type) {
            TypeAdapter runtimeTypeAdapter = gson.getAdapter(TypeToken.get(runtimeType));
            if (!(runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                // The user registered a type adapter for the runtime type, so we will use that
                chosen = runtimeTypeAdapter;
            } else if (!(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                // The user registered a type adapter for Base class, so we prefer it over the
                // reflective type adapter for the runtime type
                chosen = delegate;
            } else {
                // Use the type adapter for runtime type
                chosen = runtimeTypeAdapter;
            }
        }
        // A null value always reaches here with the declared-type adapter, because its runtime
        // type stays the declared type.
        chosen.write(out, value);
    }
}
