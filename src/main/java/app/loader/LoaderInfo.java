package app.loader;

import callbacks.LoaderObserver;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import content.AsyncLoader;

public final class LoaderInfo extends LiveData {

    public final AsyncLoader loader;

    public LoaderObserver observer;

    public LifecycleOwner owner;

    /**
     * A loader takes only one listener, so a second info for the same loader is rejected.
     */
    public LoaderInfo(AsyncLoader loader) {
        this.loader = loader;
        if (loader.listener == null) {
            loader.listener = this;
            return;
        }
        throw new IllegalStateException("There is already a listener registered");
    }

    // Starts the loader once this info gets an active observer.
    @Override
    public final void onActive() {
        var loader = this.loader;
        loader.started = true;
        loader.reset = false;
        loader.abandoned = false;
        // Discards any permits left over from an earlier run before loading starts again.
        loader.permits.drainPermits();
        loader.onStartLoading();
    }

    // Marks the loader as stopped when no observer is active.
    @Override
    public final void onInactive() {
        loader.started = false;
    }

    // Removes the observer and forgets the stored owner and observer.
    @Override
    public final void removeObserver(Observer observer) {
        super.removeObserver(observer);
        this.owner = null;
        this.observer = null;
    }

    /**
     * Detaches and re-adds the stored observer, but only when both the owner and the observer are
     * set.
     */
    public final void reattach() {
        var owner = this.owner;
        var observer = this.observer;
        if (owner != null && observer != null) {
            // This calls super.removeObserver rather than the override, because the override would
            // clear owner and observer before observe uses them.
            super.removeObserver(observer);
            observe(owner, observer);
        }
    }

    @Override
    public String toString() {
        var sb = new StringBuilder(64);
        sb.append("LoaderInfo{");
        // Identity hashes stay stable even when equals or hashCode are overridden.
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" #");
        sb.append(0);
        sb.append(" : ");
        var clazz = loader.getClass();
        sb.append(clazz.getSimpleName());
        sb.append("{");
        sb.append(Integer.toHexString(System.identityHashCode(clazz)));
        sb.append("}}");
        return sb.toString();
    }
}
