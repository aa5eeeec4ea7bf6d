package io.talbevo.sdk.core.exceptions

class ChipValidationFailedException(message: String) : Exception(message)
