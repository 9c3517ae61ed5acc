package com.pritevia.app

/** The document status a worker list can be narrowed to. */
enum class StatusFilter { ALL, EXPIRED, EXPIRING30, NOT_CHECKED, VALID }
