/*
 * Gives out random decimal session ids in the range 0 to Integer.MAX_VALUE - 1, each one different
 * from the ids still registered, and frees them again through removeSession.
 */
package app.elnedor.utils;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As the session id.
 *
 */
public class SessionIdUtil {
    private static SecureRandom random = new SecureRandom();

    private static ConcurrentHashMap<String, String> sessions = new ConcurrentHashMap<String, String>();

    public static String createId() {
        String sessionId = String.valueOf(random.nextInt(Integer.MAX_VALUE));
        // Draws again until it finds an id that is not already in the map.
        while (sessions.containsKey(sessionId)) {
            sessionId = String.valueOf(random.nextInt(Integer.MAX_VALUE));
        }
        ElneDorLog.debugLog("SessionIdUtil", "createId:", sessionId);
        sessions.put(sessionId, "");
        return sessionId;
    }

    public static String removeSession(String id) {
        if (id != null) {
            ElneDorLog.detailLog("SessionIdUtil", "sendsession size =", sessions.size());
            // Returns the stored empty string, or null if the id was not registered; a null id
            // returns "" and leaves the map unchanged.
            return sessions.remove(id);
        } else {
            return "";
        }
    }

}
