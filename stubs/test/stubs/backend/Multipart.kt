// Part of the backend stand-in: splits a multipart/form-data body into its parts by name.
package stubs.backend

object Multipart {

    fun parse(contentType: String?, body: ByteArray): Map<String, ByteArray> {
        val boundary = contentType?.substringAfter("boundary=", "")?.takeIf { contentType.startsWith("multipart/") && it.isNotEmpty() }
            ?: return emptyMap()
        val text = String(body, Charsets.ISO_8859_1)
        val parts = LinkedHashMap<String, ByteArray>()
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val name = Regex("name=\"([^\"]*)\"").find(chunk.substring(0, headerEnd))?.groupValues?.get(1) ?: continue
            parts[name] = chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return parts
    }
}
