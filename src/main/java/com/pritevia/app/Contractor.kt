package com.pritevia.app

/** A contractor or sub-contractor registered on a project. */
data class Contractor(val id: String, val projectId: String, val name: String, val kind: ContractorKind)
