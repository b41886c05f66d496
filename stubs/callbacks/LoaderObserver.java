// Stand-in for the loader library's observer, which records whether data was delivered.
package callbacks;

import androidx.lifecycle.Observer;

public class LoaderObserver implements Observer<Object> {
    public boolean delivered;

    @Override
    public void onChanged(Object data) {
        delivered = true;
    }
}
