package app.identity

/** A Bahrain ID file the device uploads as read, without parsing it. */
class DG8File(val encoded: ByteArray)
