// Stand-in for the lifecycle library's obfuscated view-model base.
package androidx.lifecycle;

public abstract class p0 {
    /** Called when the view model is cleared. */
    public void b() {
    }
}
