package app.loader;

import androidx.lifecycle.ViewModel;

import collections.ObjectList;

import factories.IdFactory;

public class LoaderViewModel extends ViewModel {

    public final ObjectList loaderInfos = new ObjectList();

    public boolean active = false;

    // Cancels, abandons and resets every loader, then empties the list.
    @Override
    public final void onCleared() {
        var infos = loaderInfos;
        int size = infos.size;
        int i = 0;
        // Stops at the size read before the loop.
        while (i < size) {
            var loaderInfo = (LoaderInfo) infos.values[i];
            var loader = loaderInfo.loader;
            loader.cancelLoad();
            loader.abandoned = true;
            // The observer is read into a local first because removeObserver clears the field.
            var observer = loaderInfo.observer;
            if (observer != null) {
                loaderInfo.removeObserver(observer);
            }
            var listener = loader.listener;
            // A missing or foreign listener throws, leaving the remaining loaders
            // and the list untouched.
            if (listener == null) {
                throw new IllegalStateException("No listener register");
            }
            if (listener != loaderInfo) {
                throw new IllegalArgumentException("Attempting to unregister the wrong listener");
            }
            loader.listener = null;
            loader.reset = true;
            loader.started = false;
            loader.abandoned = false;
            loader.contentChanged = false;
            i++;
        }
        // Nulling the slots drops the references so the infos can be collected.
        int count = infos.size;
        Object[] values = infos.values;
        for (int j = 0; j < count; j++) {
            values[j] = null;
        }
        infos.size = 0;
    }

    public static final IdFactory FACTORY = new IdFactory(1);
}
