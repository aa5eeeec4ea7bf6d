package app.identity

/**
 * Reads the Qatar ID's document information: the index part lists the fields as a tag byte and a
 * length byte each, the data part holds their UTF-8 text one after another in that order.
 */
class DocumentInfoParser(private val indexPart: ByteArray, private val dataPart: ByteArray) {

    /** The fields by name (documentNumber, dateOfBirth, dateOfExpiry as yyyyMMdd); other tags are skipped. */
    fun parse(): Map<String, String> {
        val fields = HashMap<String, String>()
        var offset = 0
        for (entry in 0 until indexPart.size / 2) {
            val length = indexPart[2 * entry + 1].toInt() and 0xFF
            FIELDS[indexPart[2 * entry].toInt()]?.let { fields[it] = String(dataPart, offset, length, Charsets.UTF_8) }
            offset += length
        }
        return fields
    }

    companion object {
        private val FIELDS = mapOf(1 to "documentNumber", 2 to "dateOfBirth", 3 to "dateOfExpiry")
    }
}
