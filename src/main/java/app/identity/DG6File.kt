package app.identity

/** A Bahrain ID file the device uploads as read, without parsing it. */
class DG6File(val encoded: ByteArray)
