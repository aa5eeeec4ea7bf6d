/*
 * Sends JSON and multipart HTTP requests to a base URL resolved once from the Context, attaching
 * device-info and stored session headers on every attempt. makeRequest opens a fresh
 * HttpURLConnection per attempt and writes the body as JSON. It then either returns null on 204,
 * parses a 2xx body through parseResponse, or throws ApiException built from the error body.
 * makeMultipartRequest gathers the same headers into a map and hands them, with the form fields
 * and file parts, to MultipartRequest. Both run on Dispatchers.IO and make at most two attempts,
 * waiting one second before the single retry on lookup failures, timeouts or server errors.
 */
package app.identity

import android.content.Context
import android.os.Build
import com.google.gson.JsonParseException
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorResponse
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class NetworkRequestManager(context: Context, private val sharedPreferences: PreferencesStore) {

    /**
     * Computed once at construction; routes are appended by plain concatenation, so a base ending
     * in /v1 and a route /verify give /v1/verify.
     */
    private val baseUrl: String = ApiUrlProvider.getApiBaseUrl(context)

    /**
     * Returns null only for 204, otherwise the parsed body; any other outcome ends in an exception
     * once the retry is used up.
     */
    suspend fun <T>makeRequest(
        route: String,
        httpMethod: HttpMethod,
        headers: Map<String, String>?,
        data: Any?,
        responseClass: Class<T>
    ): T? = withContext(Dispatchers.IO) {
        val maxAttempts = 2
        // Attempt 0 may continue into attempt 1, which always returns or throws, so the exception
        // after the loop is not reached by this flow.
        for (attempt in 0 until maxAttempts) {
            // The URL and connection are rebuilt on each pass because a disconnected
            // HttpURLConnection cannot be reused.
            val url = URL("$baseUrl$route")
            val conn = url.openConnection() as? HttpURLConnection
                ?: throw Exception("Cannot open HttpURLConnection")

            conn.requestMethod = httpMethod.name
            conn.connectTimeout = 15000
            // A timeout on either connect or read raises SocketTimeoutException, which gets one
            // retry and is then reported as 504.
            conn.readTimeout = 70000
            conn.useCaches = false
            // With redirects off, a 3xx answer falls into the non-2xx branch below and becomes an
            // ApiException.
            conn.instanceFollowRedirects = false

            if (httpMethod != HttpMethod.GET) {
                conn.doOutput = true
                if (data != null) {
                    // Chunk length 0 selects the default chunk size; chunked mode is only set when
                    // there is a body to stream.
                    conn.setChunkedStreamingMode(0)
                    conn.setRequestProperty("Transfer-Encoding", "chunked")
                }
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.setRequestProperty("Cache-Control", "no-cache")
                conn.setRequestProperty("Accept", "application/json")
            }
            // Caller headers come after the JSON defaults and can replace them, but the UQ headers
            // set next override any caller header of the same name.
            headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Add request ID and device/session headers
            conn.setRequestProperty("UQ-Request-ID", java.util.UUID.randomUUID().toString())
            val nfcAvailable = sharedPreferences.preferences.getBoolean("key_device_nfc_available", false)
            val deviceInfo = DeviceInfo().apply {
                deviceManufacturer = Build.MANUFACTURER
                deviceModel = Build.MODEL
                deviceVersion = Build.VERSION.RELEASE
                sdkVersion = "2.7.2"
                deviceNfcAvailable = nfcAvailable.toString()
            }
            val deviceInfoJson = SharedInstances.instance.toJson(deviceInfo)
            // NO_WRAP keeps the Base64 on one line, since a line break inside a header value would
            // corrupt the request.
            val deviceInfoEncoded = android.util.Base64.encodeToString(
                deviceInfoJson.toByteArray(Charsets.UTF_8),
                android.util.Base64.NO_WRAP
            )
            conn.setRequestProperty("UQ-Device-Info", deviceInfoEncoded)

            // Session, nonce and user headers are sent only when the stored value is non-empty.
            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id")
            if (!sessionId.isNullOrEmpty()) conn.setRequestProperty("UQ-Session-ID", sessionId)
            val nonce = sharedPreferences.getStringOrEmpty("key_nonce")
            if (!nonce.isNullOrEmpty()) conn.setRequestProperty("UQ-Nonce", nonce)
            val userId = sharedPreferences.getStringOrEmpty("KEY_USER_ID")
            if (!userId.isNullOrEmpty()) conn.setRequestProperty("UQ-User-ID", userId)

            try {
                if (data != null) {
                    val requestObject = SharedInstances.instance.toJson(data)
                    conn.outputStream.use { os: OutputStream ->
                        os.write(requestObject.toByteArray(Charsets.UTF_8))
                    }
                }

                // Reading the response code is what sends the request and waits for the answer.
                val code = conn.responseCode
                if (code !in 200..299) {
                    // The error body is read before a retry so it is consumed before disconnect; an
                    // answer without a body has no error stream and reads as empty.
                    val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
                    // A 503 on the first attempt waits one second and retries; a 503 again on
                    // attempt 1 falls through to an ApiException with code 503.
                    if (code >= 500 && attempt == 0) {
                        delay(1000L) // Retry ONCE for 5xx
                        continue
                    }
                    var errorString = ""
                    var messageString = ""
                    // An empty error body, or one that is not the error JSON (a proxy's page),
                    // produces an ApiException with empty error and message strings.
                    if (err.isNotBlank()) {
                        try {
                            val errorResponse = SharedInstances.instance.fromJson(err, ErrorResponse::class.java)
                            errorString = errorResponse.error
                            messageString = errorResponse.message
                        } catch (e: JsonParseException) {
                        }
                    }
                    // This ApiException is caught by the catch below, which rethrows it unchanged
                    // through its else branch.
                    throw ApiException(code, errorString, messageString)
                }

                // 204 returns before the input stream is opened, since there is no body to read.
                if (code == HttpURLConnection.HTTP_NO_CONTENT) return@withContext null
                val responseData = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                return@withContext parseResponse(responseData, responseClass)
            } catch (e: Exception) {
                // After the retry, a lookup failure is reported as ApiException 408 and a timeout
                // as 504, both with empty strings.
                if ((e is UnknownHostException || e is SocketTimeoutException) && attempt == 0) {
                    delay(1000L)
                    continue
                }
                when (e) {
                    is UnknownHostException -> throw ApiException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "", "")
                    is SocketTimeoutException -> throw ApiException(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "", "")
                    else -> throw e
                }
            } finally {
                // Runs on every exit path, including the continue used for a retry.
                conn.disconnect()
            }
        }
        // Should never reach here
        throw Exception("HTTP request failed after $maxAttempts attempts")
    }

    /**
     * Same header set and retry count as makeRequest, but the request is built and sent by
     * MultipartRequest.
     */
    suspend fun <T : Any>makeMultipartRequest(
        route: String,
        headers: Map<String, String>?,
        formFields: Map<String, String>?,
        parts: List<MultipartFile>?,
        responseClass: Class<T>
    ): T? = withContext(Dispatchers.IO) {
        val maxAttempts = 2
        for (attempt in 0 until maxAttempts) {
            try {
                // The insertion-ordered map takes caller headers first; the defaults written
                // afterwards overwrite any caller entry with the same key.
                val allHeaders = linkedMapOf<String, String>()
                headers?.forEach { (key, value) -> allHeaders[key] = value }
                // Add default headers similar to makeRequest
                val nfcAvailable = sharedPreferences.preferences.getBoolean("key_device_nfc_available", false)
                val deviceInfo = DeviceInfo().apply {
                    deviceManufacturer = Build.MANUFACTURER
                    deviceModel = Build.MODEL
                    deviceVersion = Build.VERSION.RELEASE
                    sdkVersion = "2.7.2"
                    deviceNfcAvailable = nfcAvailable.toString()
                }
                val deviceInfoJson = SharedInstances.instance.toJson(deviceInfo)
                val deviceInfoEncoded = android.util.Base64.encodeToString(
                    deviceInfoJson.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                allHeaders["UQ-Device-Info"] = deviceInfoEncoded
                allHeaders["UQ-Request-ID"] = java.util.UUID.randomUUID().toString()
                val sessionId = sharedPreferences.getStringOrEmpty("key_session_id")
                if (!sessionId.isNullOrEmpty()) allHeaders["UQ-Session-ID"] = sessionId
                val nonce = sharedPreferences.getStringOrEmpty("key_nonce")
                if (!nonce.isNullOrEmpty()) allHeaders["UQ-Nonce"] = nonce
                val userId = sharedPreferences.getStringOrEmpty("KEY_USER_ID")
                if (!userId.isNullOrEmpty()) allHeaders["UQ-User-ID"] = userId

                val url = "$baseUrl$route"
                // A new MultipartRequest is made per attempt; fields and files are written to it
                // before execute is called.
                val requester = MultipartRequest(url, allHeaders)
                // Add text fields
                formFields?.forEach { (name, value) -> requester.writeTextField(name, value) }
                // Add file parts
                parts?.forEach { part -> requester.writeFileField(part.fieldName, part.fileName, part.contentType, part.file) }
                return@withContext requester.execute(responseClass)
            } catch (e: Exception) {
                // Unlike makeRequest, an ApiException with code 408 is also retried; for example,
                // a first-attempt ApiException(502) waits one second and tries again.
                val shouldRetry = (e is UnknownHostException ||
                                   e is SocketTimeoutException ||
                                   (e is ApiException && (e.errorCode >= 500 || e.errorCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)))
                if (shouldRetry && attempt == 0) {
                    delay(1000L)
                    continue
                }
                throw e
            }
        }
        // Should never reach here
        throw Exception("HTTP request failed after $maxAttempts attempts")
    }

    /**
     * A String target returns the raw body untouched; any other class is parsed from JSON, with an
     * IOException rewrapped as IllegalStateException.
     */
    private fun <T> parseResponse(json: String, responseClass: Class<T>): T {
        return try {
            if (responseClass == String::class.java) {
                json as T
            } else {
                SharedInstances.instance.fromJson(json, responseClass)
            }
        } catch (e: IOException) {
            throw IllegalStateException(e.message, e)
        }
    }

    /**
     * The constant's name is used directly as the HTTP request method string.
     */
    enum class HttpMethod {
        GET, POST, PUT
    }
}
