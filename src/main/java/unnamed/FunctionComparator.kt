package unnamed

import java.util.Comparator

class FunctionComparator : Comparator<Any?> {
    val function: (Any?, Any?) -> Any?

    /**
     *
     * Constructs a new [FunctionComparator] object.
     * [FunctionComparator] implements the
     * [Comparator] interface.
     *
     * @param comparator The comparator function.
     */
    constructor(comparator: (Any?, Any?) -> Any?) {
        function = comparator
    }

    override fun compare(
        first: Any?,
        second: Any?
    ): Int {
        // The function must return a Number. toInt keeps the low 32 bits, so 4294967297L becomes
        // 1. A Double result is truncated, so 0.5 counts as equal.
        return (function.invoke(first, second) as Number).toInt()
    }
}
