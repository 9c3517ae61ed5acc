package com.pritevia.app

/** One project (site) of the registry. */
data class Project(val id: String, val name: String)
