package app.identity

// The Oman ID card's data groups other than DG13: files of tagged data objects (AbstractTlvDgFile),
// checked as they are read and uploaded as the card gave them. Text is UTF-16LE, as in Dg13File.

class Dg1File(file: ByteArray) : AbstractTlvDgFile(file, Dg13File.charset)

class Dg2File(file: ByteArray) : AbstractTlvDgFile(file, Dg13File.charset)

class Dg4File(file: ByteArray) : AbstractTlvDgFile(file, Dg13File.charset)

class Dg6File(file: ByteArray) : AbstractTlvDgFile(file, Dg13File.charset)

class Dg10File(file: ByteArray) : AbstractTlvDgFile(file, Dg13File.charset)

class Dg11File(file: ByteArray) : AbstractTlvDgFile(file, Dg13File.charset)
