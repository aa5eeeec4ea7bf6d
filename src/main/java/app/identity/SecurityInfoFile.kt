package app.identity

import java.io.InputStream
import org.jmrtd.lds.icao.DG14File

/** A driving licence's DG14 (tag 6E): its security infos, the active authentication algorithm among them. */
class SecurityInfoFile(input: InputStream) : DG14File(input) {
    val infos get() = securityInfos
}
