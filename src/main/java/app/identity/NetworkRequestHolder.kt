/*
 * Wraps a NetworkRequestManager so it can be passed around as one value.
 */
package app.identity

class NetworkRequestHolder(
    val networkRequestManager: NetworkRequestManager
)
