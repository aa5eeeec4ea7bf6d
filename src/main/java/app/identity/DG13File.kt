package app.identity

/** A Saudi ID file the device uploads as read, without parsing it. */
class DG13File(val encoded: ByteArray)
