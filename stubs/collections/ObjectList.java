// Stand-in for the collection library's growable object list.
package collections;

public final class ObjectList {
    public int size;
    public Object[] values = new Object[4];
}
