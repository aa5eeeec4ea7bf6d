/*
 * Captures Map<String, String> as a generic type that Gson can deserialize into.
 */
package app.identity

class StringMapTypeToken : com.google.gson.reflect.TypeToken<Map<String, String>>()
