// Stand-in for the lifecycle library's obfuscated lifecycle owner type.
package androidx.lifecycle;

public interface r_2 {
}
