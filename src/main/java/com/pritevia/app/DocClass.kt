package com.pritevia.app

/** Per-document result. NOT_CHECKED is distinct from any expiry result. */
enum class DocClass { VALID, EXPIRED, NOT_CHECKED }
