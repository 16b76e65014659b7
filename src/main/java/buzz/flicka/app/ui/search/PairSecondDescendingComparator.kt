/*
 * Orders pairs by their Int second value, highest first, e.g. count 5 before 2.
 */
package buzz.flicka.app.ui.search

internal class PairSecondDescendingComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>) = compareValues(b.second, a.second)
}
