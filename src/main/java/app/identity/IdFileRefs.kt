/*
 * Groups three parsed file objects; only dG13File may be null.
 */
package app.identity

data class IdFileRefs(
    val dG11File: DG11File,
    val dG13File: DG13File?,
    val dG18File: DG18File
) {
    override fun toString(): String =
        "IdData(dG11File=$dG11File, dG13File=$dG13File, dG18File=$dG18File)"
}
