/*
 * A lazily created, process-wide holder of one SdkConfig and a static tag-to-service registry.
 * getInstance uses double-checked locking: the volatile field lets callers skip the lock once it
 * is set, and createInstance checks again under the class lock so that only one instance is ever
 * built.
 */
package app.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkManager {
    /**
     * Static and concurrent, so registrations are shared by all callers. Registering a tag that
     * already exists replaces its service.
     */
    static Map<String, Service2> services = new ConcurrentHashMap<>();

    private static volatile SdkManager instance;

    private SdkConfig config;

    private SdkManager() {
        config = new SdkConfig();
    }

    public static SdkManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
    }

    public Service2 getService(String tag) {
        return services.get(tag);
    }


    public Set<String> getServiceNames() {
        return services.keySet();
    }

    public void registerService(String tag, Service2 s) {
        services.put(tag, s);
    }

    public SdkConfig getConfig() {
        return config;
    }
}
