package com.pritevia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.LocalDate

/**
 * The start screen: the dashboard of the current project, the expired lists, company tiles,
 * search and filter, and the actions on the roster, the projects, the theme and the cloud sync.
 */
class MainActivity : Activity() {
    private val importRequest = 1001
    private lateinit var workerStore: WorkerStore
    private lateinit var projectStore: ProjectStore
    private lateinit var dashboard: LinearLayout
    private lateinit var projectsBox: LinearLayout
    private lateinit var searchResults: LinearLayout
    private lateinit var filterResults: LinearLayout
    private lateinit var importResult: TextView
    private lateinit var searchInput: EditText
    private var workers: List<Worker> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncManager.init(filesDir)
        workerStore = WorkerStore(filesDir)
        projectStore = ProjectStore(filesDir)
        build()
    }

    override fun onResume() {
        super.onResume()
        SyncManager.onSyncChanged = { refresh() }
        SyncManager.onFirstLinkNeeded = { startActivity(Intent(this, AccountActivity::class.java)) }
        refresh()
        SyncManager.onForeground()
        maybeShowExpiryPrompt()
    }

    override fun onPause() {
        super.onPause()
        SyncManager.onBackground()
    }

    private fun build() {
        Ui.applyTheme(ThemeStore(filesDir).palette())
        val root = Ui.column(this)
        dashboard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(dashboard)

        root.addView(section(getString(R.string.search_title)))
        searchInput = Ui.edit(this, getString(R.string.search_hint))
        searchResults = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { showSearch() }
        })
        root.addView(searchInput)
        root.addView(searchResults)

        root.addView(section(getString(R.string.filter_title)))
        val typeNames = listOf(getString(R.string.filter_any_type)) + DocType.entries.map { Ticker.docLabel(it) }
        val typeSpinner = spinner(typeNames)
        val statusSpinner = spinner(StatusFilter.entries.map { it.name.lowercase().replace('_', ' ') })
        filterResults = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(typeSpinner)
        root.addView(statusSpinner)
        root.addView(Ui.button(this, getString(R.string.filter_apply)) {
            val type = DocType.entries.getOrNull(typeSpinner.selectedItemPosition - 1)
            val status = StatusFilter.entries[statusSpinner.selectedItemPosition]
            val today = LocalDate.now()
            showRows(filterResults, WorkerSearch.byUrgency(
                workers.filter { WorkerFilter.matches(it, null, type, status, today) }, today))
        })
        root.addView(filterResults)

        root.addView(section(getString(R.string.roster_title)))
        root.addView(Ui.primaryButton(this, getString(R.string.add_worker)) { addWorkerDialog() })
        root.addView(Ui.button(this, getString(R.string.import_roster)) {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            }
            startActivityForResult(pick, importRequest)
        })
        importResult = Ui.label(this, "", 14f, color = Ui.GREY)
        root.addView(importResult)
        root.addView(Ui.button(this, getString(R.string.sync_now)) { SyncManager.pollNow(AccountSyncToast(this)) })
        root.addView(Ui.button(this, getString(R.string.profile_title)) { startActivity(Intent(this, ProfileActivity::class.java)) })
        root.addView(Ui.button(this, getString(R.string.account_title)) { startActivity(Intent(this, AccountActivity::class.java)) })

        projectsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(projectsBox)

        root.addView(section(getString(R.string.theme_title)))
        for (p in Themes.ALL) {
            root.addView(Ui.button(this, "${p.name} — ${p.look}") {
                ThemeStore(filesDir).saveId(p.id)
                build()
                refresh()
            })
        }
        root.addView(section(getString(R.string.reset_title)))
        root.addView(Ui.button(this, getString(R.string.reset_data)) { confirmReset() })
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(root) })
    }

    private fun section(title: String) = Ui.label(this, title, 18f, true, Ui.GREEN).apply { setPadding(0, Ui.dp(this@MainActivity, 16), 0, 0) }

    private fun spinner(items: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, items)
    }

    /** Reloads the stores and redraws the dashboard, the tiles and the projects. */
    private fun refresh() {
        workers = workerStore.load()
        val today = LocalDate.now()
        val data = projectStore.load()
        dashboard.removeAllViews()
        dashboard.addView(Ui.label(this, Projects.current(data)?.name ?: "", 24f, true, Ui.GREEN))
        val iq = Dashboard.buckets(workers, DocType.IQAMA, today)
        val ins = Dashboard.buckets(workers, DocType.INSURANCE, today)
        val cells = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (fill in listOf(ValidSummaryCell(iq, ins, this), ExpiredSummaryCell(iq, ins, this))) {
            cells.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.roundedBgDp(this@MainActivity, Ui.CARD, 12, Ui.LINE)
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(4, 4, 4, 4) }
                fill(this)
            })
        }
        dashboard.addView(cells)
        dashboard.addView(Ui.label(this, Ticker.text(workers, today), 13f, color = Ui.GREY))
        for (type in listOf(DocType.IQAMA, DocType.INSURANCE)) {
            dashboard.addView(Ui.button(this, Ticker.label(type)) { openExpired(type) })
        }
        dashboard.addView(section(getString(R.string.companies_title)))
        for (tile in CompanyTiles.tiles(workers)) {
            dashboard.addView(Ui.button(this, getString(R.string.company_tile, tile.label, tile.total)) {
                startActivity(Intent(this, WorkerListActivity::class.java)
                    .putExtra("filterKind", if (tile.isRawCompany) "raw" else "group")
                    .putExtra("filterValue", tile.label))
            })
        }
        buildProjects(data)
        showSearch()
    }

    private fun openExpired(type: DocType) =
        startActivity(Intent(this, ExpiredListActivity::class.java).putExtra("type", type.name))

    private fun showSearch() =
        showRows(searchResults, WorkerSearch.search(workers, searchInput.text.toString(), LocalDate.now()))

    private fun showRows(box: LinearLayout, list: List<Worker>) {
        box.removeAllViews()
        val today = LocalDate.now()
        for (w in list) box.addView(workerRowView(this, w, today, {
            startActivity(Intent(this, WorkerDetailActivity::class.java).putExtra("serial", w.serial))
        }))
    }

    /** The first visit of a day with expired Iqamas names them, most overdue first. */
    private fun maybeShowExpiryPrompt() {
        val today = LocalDate.now()
        val counts = ExpiryAlerts.counts(workers, today)
        val alerts = AlertStore(filesDir)
        if (counts.expired == 0 || !ExpiryAlerts.shouldShow(alerts.lastShownIso(), today)) return
        alerts.markShown(today.toString())
        val names = ExpiryAlerts.expiredWorkers(workers, today).joinToString("\n") {
            "• ${it.name} — ${Dates.display(it.expiryOnRecord(DocType.IQAMA))}"
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.expiry_prompt_title))
            .setMessage(getString(R.string.expiry_prompt_counts, counts.expired, counts.expiring30) + "\n\n" + names)
            .setPositiveButton(R.string.expiry_prompt_open) { _, _ -> openExpired(DocType.IQAMA) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    private fun addWorkerDialog() {
        val data = projectStore.load()
        val project = Projects.current(data)
        val box = Ui.column(this)
        val iqama = Ui.edit(this, getString(R.string.iqama_hint))
        val name = Ui.edit(this, getString(R.string.name_hint))
        val company = Ui.edit(this, getString(R.string.company_hint))
        val error = Ui.label(this, "", 14f, color = Ui.RED)
        box.addView(iqama); box.addView(name); box.addView(company)
        for (supplier in project?.let { Projects.contractorNamesFor(data, it.id) }.orEmpty()) {
            box.addView(Ui.button(this, supplier) { company.setText(supplier) })
        }
        box.addView(error)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.add_worker).setView(box)
            .setNegativeButton(R.string.cancel, null).create()
        box.addView(Ui.primaryButton(this, getString(R.string.add_worker)) {
            val existing = workerStore.load()
            val (w, err) = AddWorker.create(existing, iqama.text.toString(), name.text.toString(),
                company.text.toString(), project?.id ?: "")
            if (w == null) {
                error.text = err
                return@primaryButton
            }
            workerStore.save((existing + w).sortedWith(AddWorkerDialogSerialOrder()))
            SyncManager.noteLocalChange()
            dialog.dismiss()
            refresh()
        })
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != importRequest || resultCode != RESULT_OK || uri == null) return
        val result = runCatching {
            val file = File(cacheDir, "import.xlsx")
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            val existing = workerStore.load()
            val incoming = rosterWorkers(XlsxReader.readFirstSheet(file), existing,
                Projects.current(projectStore.load())?.id ?: "")
            Merge.merge(existing, incoming)
        }.getOrNull()
        if (result == null) {
            importResult.text = getString(R.string.import_failed)
            return
        }
        workerStore.save(result.workers)
        SyncManager.noteLocalChange()
        importResult.text = getString(R.string.import_done, result.updated, result.added, result.kept)
        refresh()
    }

    private fun buildProjects(data: ProjectData) {
        projectsBox.removeAllViews()
        projectsBox.addView(section(getString(R.string.projects_title)))
        val current = Projects.current(data)
        for (p in data.projects) {
            projectsBox.addView(Ui.button(this, if (p.id == current?.id) "✓ ${p.name}" else p.name) {
                saveProjects(Projects.setCurrent(data, p.id))
            })
        }
        val message = Ui.label(this, "", 14f, color = Ui.RED)
        val newName = Ui.edit(this, getString(R.string.project_name_hint))
        projectsBox.addView(newName)
        projectsBox.addView(Ui.button(this, getString(R.string.project_add)) {
            val err = Projects.projectNameError(data, newName.text.toString())
            if (err != null) message.text = err else saveProjects(Projects.addProject(data, newName.text.toString()).first)
        })
        projectsBox.addView(Ui.button(this, getString(R.string.project_rename)) {
            val id = current?.id ?: return@button
            val err = Projects.renameError(data, id, newName.text.toString())
            if (err != null) message.text = err else saveProjects(Projects.renameProject(data, id, newName.text.toString()))
        })
        projectsBox.addView(Ui.label(this, getString(R.string.suppliers_of, current?.name ?: ""), 15f, true))
        for (c in current?.let { Projects.contractorsFor(data, it.id) }.orEmpty()) {
            projectsBox.addView(Ui.label(this, "${c.name} · ${kindLabel(c.kind)}", 14f, color = Ui.GREY))
        }
        val supplier = Ui.edit(this, getString(R.string.supplier_name_hint))
        val kind = spinner(ContractorKind.entries.map { kindLabel(it) })
        projectsBox.addView(supplier)
        projectsBox.addView(kind)
        projectsBox.addView(Ui.button(this, getString(R.string.supplier_add)) {
            val pid = current?.id ?: ""
            val err = Projects.contractorNameError(data, pid, supplier.text.toString())
            if (err != null) message.text = err
            else saveProjects(Projects.addContractor(data, pid, supplier.text.toString(),
                ContractorKind.entries[kind.selectedItemPosition]).first)
        })
        projectsBox.addView(message)
    }

    private fun kindLabel(k: ContractorKind) = getString(
        if (k == ContractorKind.CONTRACTOR) R.string.kind_contractor else R.string.kind_subcontractor)

    private fun saveProjects(data: ProjectData) {
        projectStore.save(data)
        SyncManager.noteLocalChange()
        refresh()
    }

    private fun confirmReset() {
        if (!ResetData.hasWorkerData(filesDir)) {
            Toast.makeText(this, R.string.reset_nothing, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.reset_data)
            .setMessage(R.string.reset_confirm)
            .setPositiveButton(R.string.reset_data) { _, _ ->
                SyncManager.resetWithTombstone { ok ->
                    Toast.makeText(this, if (ok) R.string.reset_done else R.string.reset_failed, Toast.LENGTH_SHORT).show()
                    refresh()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

/** Roster columns by their normalised header text (letters only, lower case). */
private val ROSTER_COLUMNS = mapOf(
    "serial" to "serial", "no" to "serial", "sno" to "serial", "name" to "name", "workername" to "name",
    "fullname" to "name", "iqama" to "iqama", "iqamano" to "iqama", "iqamanumber" to "iqama",
    "company" to "company", "contractor" to "company", "supplier" to "company", "dob" to "dob",
    "dateofbirth" to "dob", "passport" to "passport", "passportno" to "passport", "nationality" to "nationality",
    "nationalid" to "nationalId", "nationalidno" to "nationalId", "bloodgroup" to "blood",
    "iqamastatus" to "iqamaStatus", "insurancestatus" to "insStatus", "iqamaexpiry" to "IQAMA",
    "insuranceexpiry" to "INSURANCE", "medicalinsuranceexpiry" to "INSURANCE", "passportexpiry" to "PASSPORT",
    "licenceexpiry" to "LICENCE", "drivinglicenceexpiry" to "LICENCE", "licenseexpiry" to "LICENCE",
)

/** The workers of an imported sheet: the first row names the columns; rows without a name are
 *  skipped; a row without a serial gets the next free one. */
internal fun rosterWorkers(rows: List<List<Any?>>, existing: List<Worker>, projectId: String): List<Worker> {
    val header = rows.firstOrNull() ?: return emptyList()
    val cols = header.mapIndexedNotNull { i, h ->
        ROSTER_COLUMNS[XlsxReader.asText(h)?.lowercase()?.filter { it.isLetter() }]?.let { it to i }
    }.toMap()
    var next = AddWorker.nextSerial(existing)
    return rows.drop(1).mapNotNull { row ->
        fun text(key: String) = cols[key]?.let { XlsxReader.asText(row.getOrNull(it)) }
        fun date(key: String) = cols[key]?.let { XlsxReader.asDateIso(row.getOrNull(it)) }
        val name = text("name") ?: return@mapNotNull null
        val iqama = text("iqama")
        Worker(
            serial = text("serial")?.toIntOrNull() ?: next++,
            name = name, iqama = iqama, company = text("company") ?: "Unspecified", projectId = projectId,
            dobIso = date("dob"), passportNo = text("passport"),
            docs = DocType.entries.associateWith { DocState(expiryIso = date(it.name)) },
            iqamaMissing = iqama == null, fileIqamaStatus = text("iqamaStatus"), fileInsStatus = text("insStatus"),
            nationality = text("nationality"), nationalIdNo = text("nationalId"),
            bloodGroup = text("blood")?.uppercase()?.takeIf { BloodGroup.isValid(it) },
        )
    }
}
