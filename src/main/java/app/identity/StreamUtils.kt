package app.identity

import java.io.InputStream

/**
 * Reads a chip file's stream to its end.
 */
object StreamUtils {
    fun toByteArray(input: InputStream): ByteArray = input.readBytes()
}
