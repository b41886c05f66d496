// Stand-in for the fetch tuple of the document pipes: an id and the input to parse.
package org.apache.tika.pipes;

import java.nio.file.Path;

public final class FetchEmitTuple {
    public final String id;
    public final Path input;

    public FetchEmitTuple(String id, Path input) {
        this.id = id;
        this.input = input;
    }
}
