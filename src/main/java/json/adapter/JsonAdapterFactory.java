/*
 * Interface for creating a JsonValueAdapter for a requested Gson type.
 */
package json.adapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface JsonAdapterFactory {

   <T> JsonValueAdapter<T>create(Gson gson, TypeToken<T>type);
}
