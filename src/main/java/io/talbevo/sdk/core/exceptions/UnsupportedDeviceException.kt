package io.talbevo.sdk.core.exceptions

class UnsupportedDeviceException(message: String) : Exception(message)
