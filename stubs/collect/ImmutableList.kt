// Stand-in for the collection library's immutable list, handing on to the JDK's collections.
package collect

import java.util.Collections

object ImmutableList {
    @JvmStatic
    fun builder() = ImmutableListBuilder()
}

class ImmutableListBuilder {
    private val items = ArrayList<Any?>()

    /**
     * Accepts null, unlike Guava's builder, which throws NullPointerException.
     */
    fun add(item: Any?): ImmutableListBuilder = apply { items.add(item) }

    fun build() = RegularImmutableList(Collections.unmodifiableList(ArrayList(items)))
}

class RegularImmutableList(items: List<Any?>) : List<Any?> by items
