/*
 * Process-wide cache of up to 20 LottieComposition objects keyed by string, reached through
 * getInstance; LruCache evicts the least recently used entry when a 21st is added, and null keys
 * are ignored by both get and put.
 */
package app.cache;

import android.util.LruCache;

import com.airbnb.lottie.LottieComposition;

public class ItemCache {
    private final LruCache<String, LottieComposition> cache = new LruCache<>(20);

    ItemCache() {
    }

    private static final ItemCache INSTANCE = new ItemCache();

    public static ItemCache getInstance() {
        return INSTANCE;
    }

    public LottieComposition get(String token) {
        if (token == null) {
            return null;
        }
        return this.cache.get(token);
    }

    public void put(String token, LottieComposition composition) {
        if (token == null) {
            return;
        }
        this.cache.put(token, composition);
    }
}
