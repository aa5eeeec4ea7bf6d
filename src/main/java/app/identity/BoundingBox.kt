/*
 * Holds a box's corner coordinates plus its stored width, height and area.
 */
package app.identity

data class BoundingBox(
    val xMin: Double,
    val yMin: Double,
    val xMax: Double,
    val yMax: Double,
    val width: Double,
    val height: Double,
    val area: Double
)
