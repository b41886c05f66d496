// Stand-in for the loader library's observer, which records whether data was delivered.
package callbacks;

import androidx.lifecycle.a0_2;

public class LoaderObserver implements a0_2 {
    public boolean delivered;
}
