// Stand-in for the lifecycle library's obfuscated live-data base (the obfuscated names don't fit the
// served jar).
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class z_2 {
    private final Map<a0_2, r_2> observers = new LinkedHashMap<>();

    /** Adds an observer for an owner; the first one makes the data active. */
    public void d(r_2 owner, a0_2 observer) {
        if (observers.put(observer, owner) == null && observers.size() == 1) {
            f();
        }
    }

    /** Removes an observer; the data goes inactive when none is left. */
    public void i(a0_2 observer) {
        if (observers.remove(observer) != null && observers.isEmpty()) {
            g();
        }
    }

    /** Called when the first active observer arrives. */
    public void f() {
    }

    /** Called when no active observer is left. */
    public void g() {
    }
}
