package com.pritevia.app

/** Contractor type: a Contractor or a Sub-contractor. */
enum class ContractorKind { CONTRACTOR, SUBCONTRACTOR }
