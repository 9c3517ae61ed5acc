package com.pritevia.app

/** Cloud failure with a message and an optional error code. */
class CloudException(message: String, val code: String? = null) : Exception(message)
