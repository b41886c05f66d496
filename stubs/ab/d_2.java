// Stand-in for the obfuscated fetch tuple of the document pipes: an id and the input to parse.
package ab;

import java.nio.file.Path;

public final class d_2 {
    public final String id;
    public final Path input;

    public d_2(String id, Path input) {
        this.id = id;
        this.input = input;
    }
}
