/*
 * Gson TypeToken that keeps the Map<String, String> type at runtime.
 */
package app.identity

import com.google.gson.reflect.TypeToken

class FormDataTypeToken : TypeToken<Map<String, String>>()
