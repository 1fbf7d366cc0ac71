/*
 * Exposes static list, collection and iterable helpers. Each one forwards its call, arguments
 * unchanged and in order, to a same-named static method of another class in the package and
 * returns that result. l_2 receives j, e, f, h, i, m, g and k. t_2, which this class extends,
 * receives C, G, I, J, A, B, r, s, w, u and z. q_2 receives p and q, and k_2, m_2 and p_2 receive
 * b, n and o.
 */
package u7;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class j_2 extends t_2 {
    public static List j(Object... items) {
        return l_2.j(items);
    }

    /**
     * The list, the Comparable, the three ints and the trailing Object all go to l_2.e in this
     * order.
     */
    public static int e(List list, Comparable comparable, int i, int j, int k, Object extra) {
        return l_2.e(list, comparable, i, j, k, extra);
    }

    public static List f() {
        return l_2.f();
    }

    public static List h(Object... items) {
        return l_2.h(items);
    }

    public static List i(Object... items) {
        return l_2.i(items);
    }

    public static void m() {
        l_2.m();
    }

    public static int g(List list) {
        return l_2.g(list);
    }

    public static List b(Object item) {
        return k_2.b(item);
    }

    public static int n(Iterable iterable, int i) {
        return m_2.n(iterable, i);
    }

    public static void o(List list) {
        p_2.o(list);
    }

    public static List k(List list) {
        return l_2.k(list);
    }

    public static boolean p(Collection collection, Iterable iterable) {
        return q_2.p(collection, iterable);
    }

    public static boolean q(Collection collection, Object[] items) {
        return q_2.q(collection, items);
    }

    public static Object C(Iterable iterable) {
        return t_2.C(iterable);
    }

    public static List G(Iterable iterable) {
        return t_2.G(iterable);
    }

    public static List I(Collection collection) {
        return t_2.I(collection);
    }

    public static Set J(Iterable iterable) {
        return t_2.J(iterable);
    }

    public static List A(Collection collection, Iterable iterable) {
        return t_2.A(collection, iterable);
    }

    public static List B(Collection collection, Object item) {
        return t_2.B(collection, item);
    }

    public static f8.c_2 r(Iterable iterable) {
        return t_2.r(iterable);
    }

    public static List s(List list, int i) {
        return t_2.s(list, i);
    }

    /**
     * All ten arguments, including the trailing int and Object, go to t_2.w in the same order, and
     * the Appendable it returns is passed back unchanged.
     */
    public static Appendable w(Iterable iterable, Appendable appendable, CharSequence sequence, CharSequence secondSequence, CharSequence thirdSequence, int i, CharSequence fourthSequence, a8.b_2 function, int j, Object extra) {
        return t_2.w(iterable, appendable, sequence, secondSequence, thirdSequence, i, fourthSequence, function, j, extra);
    }

    public static Object u(List list) {
        return t_2.u(list);
    }

    public static Object z(List list) {
        return t_2.z(list);
    }
}
