package app.identity

/** A Bahrain ID file the device uploads as read, without parsing it. */
class App2DG2File(val encoded: ByteArray)
