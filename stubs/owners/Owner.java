// Stand-in for a library type the app's interfaces name; the plainest type that fits its use.
package owners;

public interface Owner {
}
