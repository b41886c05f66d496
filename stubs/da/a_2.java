// Stand-in for the obfuscated function type of Kotlin's standard library: a no-argument function.
package da;

public interface a_2 extends kotlin.jvm.functions.Function0<Object> {
}
