/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection, turning the HTTP result into
 * a parsed object or an ApiException. The constructor configures the connection, applies the
 * caller's headers and opens the output stream. writeTextField and writeFileField then append
 * parts, and execute writes the closing boundary, reads the response and disconnects. Calls must
 * follow that order, and an instance serves one request, because execute closes both the stream
 * and the connection.
 */
package app.identity

import com.google.gson.JsonParseException
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorResponse
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.LinkedHashMap

class MultipartRequest @Throws(IOException::class)
constructor(url: String, header: LinkedHashMap<String, String>) {
    private val boundary = "*****"
    private val lineBreak = "\r\n"
    private val dashes = "--"
    private val connection: HttpURLConnection
    private val outputStream: DataOutputStream

    init {


        Logger.logHttpRequest("POST $url")
        val uri = URL(url)
        connection = uri.openConnection() as HttpURLConnection

        // setup
        connection.useCaches = false
        connection.doOutput = true
        // Redirects are not followed, so a 3xx status reaches execute and becomes an ApiException.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        // Reads may wait 70 s and connecting 15 s. A socket timeout inside execute is turned into
        // an ApiException with status 504.
        connection.readTimeout = 70 * 1000
        connection.connectTimeout = 15 * 1000
        // A chunk length of 0 lets HttpURLConnection pick its default size. The body then streams
        // out as parts are written, instead of being buffered to find its length.
        connection.setChunkedStreamingMode(0)
        connection.setRequestProperty("Transfer-Encoding", "chunked")
        connection.setRequestProperty("Connection", "Keep-Alive")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

        // Caller headers are applied after the defaults, so they replace any default with the same
        // key. They must be set before the output stream is opened, because request properties
        // cannot change once the connection is made.
        header.forEach {
            addHeader(it.key, it.value)
        }

        // Opening the output stream connects, so the constructor itself can throw IOException.
        outputStream = DataOutputStream(connection.outputStream)
    }

    @Throws(IOException::class, ApiException::class)
    fun <T : Any> execute(outputClass: Class<T>): T? {

        try {
            // Writes the terminating "--*****--" line after the last part. Closing the stream
            // completes the chunked body before the status is read.
            outputStream.writeBytes(dashes + boundary + dashes + lineBreak)
            outputStream.flush()
            outputStream.close()

            val responseCode = connection.responseCode

            // Any status outside 200..299 becomes an ApiException. Its type and reason stay empty
            // when the error body is blank, missing or not the error JSON.
            if (responseCode !in 200..299) {

                val errorString = connection.errorStream?.let {
                    BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() }
                } ?: ""

                var reason = ""
                var errorType = ""

                // The error body may be empty
                if (errorString.isNotBlank()) {
                    try {
                        val apiErrorResponse = SharedInstances.instance.fromJson(errorString, ErrorResponse::class.java)
                        errorType = apiErrorResponse.error
                        reason = apiErrorResponse.message
                    } catch (e: JsonParseException) {
                    }
                }

                throw ApiException(responseCode, errorType, reason)
            }

            // A 204 response returns null without reading any body.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return null
            }

            val data = BufferedReader(InputStreamReader(BufferedInputStream(connection.inputStream))).use {
                it.readText()
            }
            try {
                return SharedInstances.instance.fromJson(data, outputClass)
            } catch (e: IOException) {
                throw IllegalStateException(e.message, e)
            }

        } catch (unknownHostException: UnknownHostException) {
            // Network failures map to fixed statuses with an empty type and reason: an unknown
            // host gives 408 and a socket timeout gives 504. ApiExceptions thrown above pass
            // through unchanged, and finally disconnects in every case.
            throw ApiException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "", "")
        } catch (socketTimeoutException: SocketTimeoutException) {
            throw ApiException(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "", "")
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    fun writeTextField(name: String, value: String) {
        // Each part is the "--*****" line, its headers, a blank line, then the value. writeBytes
        // keeps only the low eight bits of each char, so the value goes as its UTF-8 bytes.
        outputStream.writeBytes("$dashes$boundary$lineBreak")
        outputStream.writeBytes("Content-Disposition: form-data; name=\"$name\"$lineBreak")
        outputStream.writeBytes(
            "Content-Type: text/plain; charset=UTF-8$lineBreak"
        )
        outputStream.writeBytes(lineBreak)
        outputStream.write((value + lineBreak).toByteArray(Charsets.UTF_8))
        outputStream.flush()
    }

    @Throws(IOException::class)
    fun writeFileField(
        fieldName: String,
        fileName: String,
        contentType: String,
        uploadFile: ByteArray
    ) {
        outputStream.writeBytes("$dashes$boundary$lineBreak")
        outputStream.writeBytes(
            "Content-Disposition: form-data; name=\"$fieldName\";filename=\"$fileName\"$lineBreak"
        )
        outputStream.writeBytes("Content-Type: $contentType")
        outputStream.writeBytes(lineBreak)
        outputStream.writeBytes("Content-Transfer-Encoding: binary")
        outputStream.writeBytes(lineBreak)
        outputStream.writeBytes(lineBreak)
        // An empty file still writes the part's headers and its trailing line break, leaving an
        // empty part.
        if (uploadFile.isNotEmpty()) {
            outputStream.write(uploadFile)
        }
        outputStream.writeBytes(lineBreak)
        outputStream.flush()
    }

    private fun addHeader(key: String, value: String) {
        connection.setRequestProperty(key, value)
    }
}
