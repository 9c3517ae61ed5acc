package com.pritevia.app

import java.net.HttpURLConnection
import java.net.URL

/**
 * [HttpTransport] over HttpURLConnection. The system property [CLOUD_PROPERTY], when set (for
 * example to http://127.0.0.1:8090), sends every cloud call to that address instead of the hosts
 * in the URLs; unset, the real hosts are used.
 */
class UrlConnectionTransport : HttpTransport {

    override fun request(method: String, url: String, body: String?, headers: Map<String, String>): HttpTransport.Response {
        val base = System.getProperty(CLOUD_PROPERTY)
        val target = if (base.isNullOrBlank()) url else base.trimEnd('/') + url.replaceFirst(Regex("^https?://[^/]+"), "")
        val conn = URL(target).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // HttpURLConnection knows no PATCH: it goes as POST with the method override header.
            if (method == "PATCH") {
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                conn.requestMethod = method
            }
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentTypeFor(headers))
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return HttpTransport.Response(code, text)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val CLOUD_PROPERTY = "pritevia.cloud.url"
    }
}
