/*
 * Groups static helpers that take arrays. Each passes its arguments unchanged and in order to the
 * same-named static method of h_2, which this class extends, or of g_2, and returns that result.
 * h_2 receives k, l, o, p, q and n; g_2 receives g, f, b, e, d and c.
 */
package u7;

import java.util.List;

public final class d_2 extends h_2 {
    public static d8.c_2 k(Object[] array) {
        return h_2.k(array);
    }

    public static int l(Object[] array) {
        return h_2.l(array);
    }

    public static void g(Object[] array, Object value, int i, int j, int k, Object extra) {
        g_2.g(array, value, i, j, k, extra);
    }

    public static Object o(Object[] array) {
        return h_2.o(array);
    }

    public static void f(Object[] array, Object value, int i, int j) {
        g_2.f(array, value, i, j);
    }

    public static List b(Object[] array) {
        return g_2.b(array);
    }

    public static List p(Object[] array) {
        return h_2.p(array);
    }

    public static List q(Object[] array) {
        return h_2.q(array);
    }

    public static char n(char[] chars) {
        return h_2.n(chars);
    }

    public static byte[] e(byte[] bytes, int i, int j) {
        return g_2.e(bytes, i, j);
    }

    public static byte[] d(byte[] bytes, byte[] otherBytes, int i, int j, int k, int m, Object extra) {
        return g_2.d(bytes, otherBytes, i, j, k, m, extra);
    }

    public static byte[] c(byte[] bytes, byte[] otherBytes, int i, int j, int k) {
        return g_2.c(bytes, otherBytes, i, j, k);
    }
}
