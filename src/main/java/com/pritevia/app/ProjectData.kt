package com.pritevia.app

/**
 * The project registry as it lives in memory: all projects, all contractors, and
 * which project is currently open. This is what [ProjectStore] persists.
 */
data class ProjectData(
    val projects: List<Project>,
    val contractors: List<Contractor>,
    val currentId: String?,
)
