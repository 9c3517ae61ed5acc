package com.pritevia.app

/**
 * The Project Workers page: one tile per company. All logic is pure; the start screen only draws it.
 */
object CompanyTiles {
    /**
     * isRawCompany picks the match rule in workersFor: true compares the exact company, false
     * compares companyGroup(). tiles() only builds raw tiles, each total counted by exact company.
     */
    data class Tile(val label: String, val total: Int, val isRawCompany: Boolean)

    /**
     * One tile per raw company with its worker count. PCT always comes first, the rest follow in
     * alphabetical order. The ALL tile is handled by the caller.
     */
    fun tiles(workers: List<Worker>): List<Tile> = workers
        .map { it.company }
        .distinct()
        .sortedWith(compareBy<String> { it != "PCT" }.thenBy { it })
        .map { company -> Tile(company, workers.count { it.company == company }, isRawCompany = true) }

    /** Tapping a company tile -> the worker list for that company. A raw-company tile matches the exact
     *  company; any other tile matches by company group. */
    fun workersFor(workers: List<Worker>, tile: Tile): List<Worker> =
        if (tile.isRawCompany) workers.filter { it.company == tile.label }
        else workers.filter { it.companyGroup() == tile.label }
}
