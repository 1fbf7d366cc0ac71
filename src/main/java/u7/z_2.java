/*
 * Forwards each of its three static methods unchanged to the same-named c0_2 method.
 */
package u7;

import java.util.Map;

public final class z_2 extends e0_2 {
    public static Map c() {
        return c0_2.c();
    }

    public static Map d(Map map) {
        return c0_2.d(map);
    }

    public static Map e(Map map) {
        return c0_2.e(map);
    }
}
