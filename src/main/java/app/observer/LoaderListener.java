/*
 * Listener contract in which only create must be implemented; the start, active-change and result
 * hooks default to doing nothing.
 */
package app.observer;

import results.Result;

import owners.Owner;

public interface LoaderListener {
    Handle create(Owner owner);

    default void onStart() {
    }

    default void onActiveChanged(boolean active) {
    }

    default void onResult(Result result) {
    }
}
