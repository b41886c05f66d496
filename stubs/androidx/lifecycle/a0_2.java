// Stand-in for the lifecycle library's obfuscated observer type.
package androidx.lifecycle;

public interface a0_2 {
}
