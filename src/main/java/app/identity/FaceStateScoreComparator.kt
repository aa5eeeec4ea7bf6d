/*
 * Orders items by FaceState score, highest first, casting each item to FaceState.
 */
package app.identity

class FaceStateScoreComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as FaceState).score,
            (o1 as FaceState).score
        )
    }
}
