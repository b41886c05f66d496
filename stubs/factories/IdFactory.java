// Stand-in for the lifecycle library's view-model factory, picked by kind.
package factories;

public final class IdFactory {
    public final int kind;

    public IdFactory(int kind) {
        this.kind = kind;
    }
}
