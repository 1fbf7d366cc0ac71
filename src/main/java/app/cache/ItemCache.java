package app.cache;

import app.animation.AnimationComposition;
import app.collection.LruCache2;

/**
 * Holds parsed compositions keyed by token, in a cache created with a capacity argument of 20;
 * null tokens are never stored or looked up.
 */
public class ItemCache {
    private final LruCache2<String, AnimationComposition> cache = new LruCache2<>(20);

    ItemCache() {
    }

    private static final ItemCache INSTANCE = new ItemCache();

    public static ItemCache getInstance() {
        return INSTANCE;
    }

    public AnimationComposition get(String token) {
        if (token == null) {
            return null;
        }
        return this.cache.get(token);
    }

    public void put(String token, AnimationComposition composition) {
        if (token == null) {
            return;
        }
        this.cache.put(token, composition);
    }
}
