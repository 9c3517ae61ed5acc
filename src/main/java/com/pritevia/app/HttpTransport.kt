package com.pritevia.app

/** The one seam every cloud call goes through. */
interface HttpTransport {
    data class Response(val code: Int, val body: String)

    fun request(method: String, url: String, body: String?, headers: Map<String, String>): Response
}
