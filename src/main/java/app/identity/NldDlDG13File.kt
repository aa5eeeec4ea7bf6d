package app.identity

import java.io.InputStream
import org.jmrtd.lds.icao.DG15File

/** A driving licence's DG13: its active authentication public key, encoded as an ICAO DG15 (tag 6F). */
class NldDlDG13File(input: InputStream) : DG15File(input)
