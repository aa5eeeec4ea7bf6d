package io.talbevo.sdk.core.exceptions

class ReaderNotSupportedException(message: String) : Exception(message)
