package app.identity

/**
 * Subclassing records Map<String, String> in the generic superclass signature, where it can be
 * read at runtime.
 */
class StringMapTypeToken : i6.a_2<Map<String, String>>()
