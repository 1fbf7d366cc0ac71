package app.cache;

import androidx.core.util.Pair;

/**
 * Mutable pair whose two slots share one type; set replaces both at once.
 */
public class Pair2<T> {
    T first;
    T second;

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean objectsEqual(Object left, Object right) {
        return left == right || (left != null && left.equals(right));
    }

    public void set(T first, T second) {
        this.first = first;
        this.second = second;
    }

    // Compares against a Pair, not against another Pair2.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return objectsEqual(p.first, this.first) && objectsEqual(p.second, this.second);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with XOR, treating null as 0, so swapped pairs hash alike.
        int i = 0;
        int hashCode = this.first == null ? 0 : this.first.hashCode();
        if (this.second != null) {
            i = this.second.hashCode();
        }
        return hashCode ^ i;
    }

    @Override
    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
