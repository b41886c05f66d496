// Stand-in for the document pipes client: instead of forking a parse server it reads the tuple's
// input itself.
package org.apache.tika.pipes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PipesClient {
    /** Returns the tuple's id, its input's length and its text; throws when the input can't be read. */
    public Object actuallyProcess(FetchEmitTuple tuple) throws IOException {
        byte[] bytes = Files.readAllBytes(tuple.input);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", tuple.id);
        result.put("length", bytes.length);
        result.put("content", new String(bytes, StandardCharsets.UTF_8));
        return result;
    }
}
