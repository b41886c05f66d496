/*
 * Holds one shared Buffer constant, created once when the interface initializes.
 */
package app.provider;

import buffers.Buffer;

public interface Defaults {
    Buffer DEFAULT_POOL = new Buffer(8);
}
