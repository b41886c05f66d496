// Stand-in for the loader library's observer; the loaders here deliver no data to it.
package callbacks;

import androidx.lifecycle.Observer;

public class LoaderObserver implements Observer<Object> {
    /**
     * This stub's onChanged does nothing; androidx's LoaderObserver hands the data to
     * onLoadFinished.
     */
    @Override
    public void onChanged(Object data) {
    }
}
