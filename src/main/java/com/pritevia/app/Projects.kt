package com.pritevia.app

import java.util.UUID

/**
 * Pure project/contractor logic — no Android dependencies. The screens ask this
 * for validation messages, and pass the updated [ProjectData] to [ProjectStore] to save.
 */
object Projects {

    /** Seeding constants. */
    const val DEFAULT_PROJECT_ID = "default"
    /**
     * The seed project keeps the id "default" even after it is renamed.
     */
    const val DEFAULT_PROJECT_NAME = "Demo Site A-01"

    /** Fresh registry: one default project, no contractors yet, set as current. */
    fun defaultData(): ProjectData = ProjectData(
        projects = listOf(Project(DEFAULT_PROJECT_ID, DEFAULT_PROJECT_NAME)),
        contractors = emptyList(),
        currentId = DEFAULT_PROJECT_ID,
    )

    /** The currently open project, or the first one if the stored id is stale. */
    fun current(data: ProjectData): Project? =
        data.projects.firstOrNull { it.id == data.currentId } ?: data.projects.firstOrNull()

    /** A short random id: the first 8 characters of a random UUID. */
    fun newId(): String = UUID.randomUUID().toString().take(8)

    /** null if the name may be added as a project, else the reason it can't be. */
    fun projectNameError(data: ProjectData, name: String): String? {
        // The trimmed name is both checked and stored, so "  Site B " is saved as "Site B".
        val n = name.trim()
        if (n.isEmpty()) return "Enter the project name."
        // Comparison ignores case, so "site b" clashes with an existing "Site B".
        if (data.projects.any { it.name.equals(n, ignoreCase = true) })
            return "A project with this name already exists."
        return null
    }

    /** Add a project and make it current. No-op if the name is invalid or duplicate. */
    fun addProject(data: ProjectData, name: String): Pair<ProjectData, Project?> {
        // A null second value tells the caller nothing was added; data comes back unchanged.
        if (projectNameError(data, name) != null) return data to null
        val p = Project(newId(), name.trim())
        // The new project also becomes the current one.
        return data.copy(projects = data.projects + p, currentId = p.id) to p
    }

    /** null if the project may be renamed to that, else the reason. Allows a no-change save. */
    fun renameError(data: ProjectData, id: String, name: String): String? {
        val n = name.trim()
        if (n.isEmpty()) return "Enter the project name."
        // A rename may keep the same name for itself, but not collide with another project.
        if (data.projects.any { it.id != id && it.name.equals(n, ignoreCase = true) })
            return "A project with this name already exists."
        return null
    }

    /** Rename a project. No-op if the name is invalid or duplicate. */
    fun renameProject(data: ProjectData, id: String, name: String): ProjectData {
        // An unknown id passes only when no project has that name; the map then changes nothing.
        if (renameError(data, id, name) != null) return data
        val n = name.trim()
        return data.copy(projects = data.projects.map {
            if (it.id == id) it.copy(name = n) else it
        })
    }

    /** Set the current project. No-op if the id isn't a known project. */
    fun setCurrent(data: ProjectData, id: String): ProjectData =
        if (data.projects.any { it.id == id }) data.copy(currentId = id) else data

    /** null if the supplier may be added to [projectId], else the reason. */
    fun contractorNameError(data: ProjectData, projectId: String, name: String): String? {
        val n = name.trim()
        if (n.isEmpty()) return "Enter the supplier name."
        // An empty name is reported before a missing project.
        if (data.projects.none { it.id == projectId }) return "Pick a project first."
        // Uniqueness is per project, so the same supplier name may exist in two projects.
        if (data.contractors.any { it.projectId == projectId && it.name.equals(n, ignoreCase = true) })
            return "This supplier already exists in this project."
        return null
    }

    /** Add a supplier to a project. No-op if the name is invalid or duplicate. */
    fun addContractor(
        data: ProjectData, projectId: String, name: String, kind: ContractorKind,
    ): Pair<ProjectData, Contractor?> {
        if (contractorNameError(data, projectId, name) != null) return data to null
        val c = Contractor(newId(), projectId, name.trim(), kind)
        // Adding a supplier does not change the current project.
        return data.copy(contractors = data.contractors + c) to c
    }

    /** Suppliers belonging to one project (possibly empty). */
    fun contractorsFor(data: ProjectData, projectId: String): List<Contractor> =
        data.contractors.filter { it.projectId == projectId }

    /** Just the names of the suppliers of one project. */
    fun contractorNamesFor(data: ProjectData, projectId: String): List<String> =
        contractorsFor(data, projectId).map { it.name }
}
