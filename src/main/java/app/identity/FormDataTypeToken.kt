package app.identity

/**
 * Fixes the superclass type argument as Map<String, String>.
 */
class FormDataTypeToken : i6.a_2<Map<String, String>>()
