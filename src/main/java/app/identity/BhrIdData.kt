/*
 * Bundles eight file values for one document in one immutable data class; only dG8File may be
 * null, and the generated equals, hashCode and copy cover all eight.
 */
package app.identity

data class BhrIdData(
    val dG1File: DG1File,
    val dG2File: DG2File,
    val dG3File: DG3File,
    val dG5File: Dg5File,
    val dG6File: DG6File,
    val dG8File: DG8File?,
    val app2DG1File: App2DG1File,
    val app2DG2File: App2DG2File,
) {
    /**
     * Prints "IdData", not "BhrIdData".
     */
    override fun toString(): String =
        "IdData(dG1File=$dG1File, dG2File=$dG2File, dG3File=$dG3File, dG5File=$dG5File, dG6File=$dG6File" +
            ", dG8File=$dG8File, app2DG1File=$app2DG1File, app2DG2File=$app2DG2File)"
}
