/*
 * Lists the workers picked by a filter taken from the launching intent, sorted by
 * WorkerSearch.byUrgency. refresh() is the one path that updates the screen: it reloads from
 * WorkerStore, filters, sets the title, then shows either the empty label or a new adapter. Each
 * row opens WorkerDetailActivity by serial or starts a delete confirmation. A deletion replaces
 * the in-memory list, saves it, notes the change for sync and refreshes. onCreate must build every
 * view before it calls refresh(), since refresh() writes to them.
 */
package com.pritevia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate

/**
 * The worker list for one company ("raw" filter) or company group, most urgent first.
 * Tap a worker to open their profile; long-press to delete.
 */
class WorkerListActivity : Activity() {
    // The day used for all status checks on this screen, fixed when it is created.
    private val today: LocalDate = LocalDate.now()

    /**
     * The full stored list, not the filtered one, so a deletion saved from here keeps workers
     * outside this filter.
     */
    private var workers: List<Worker> = emptyList()
    /**
     * "raw" compares filterValue with company exactly; any other kind compares it with
     * companyGroup().
     */
    private var filterKind: String = "group"
    private var filterValue: String = ""

    private lateinit var store: WorkerStore
    // Views assigned in onCreate() before first read.
    private lateinit var titleView: TextView
    private lateinit var subView: TextView
    private lateinit var listView: ListView
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyTheme(ThemeStore(filesDir).palette())

        filterKind = intent.getStringExtra("filterKind") ?: "group"
        filterValue = intent.getStringExtra("filterValue") ?: ""
        store = WorkerStore(filesDir)

        val root = Ui.column(this)

        titleView = Ui.label(this, "", 22f, true, Ui.INK)
        titleView.setPadding(dp(16), dp(16), dp(16), 0)
        root.addView(titleView)

        subView = Ui.label(this, "", 14f, color = Ui.GREY)
        subView.setPadding(dp(16), dp(6), dp(16), dp(10))
        root.addView(subView)

        listView = ListView(this)
        // Zero height with weight 1 gives the list the space left after the labels and the back
        // button, so the button stays on screen.
        listView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        listView.divider = null
        listView.setPadding(dp(10), 0, dp(10), 0)
        root.addView(listView)

        emptyView = Ui.label(this, "", 15f, color = Ui.GREY)
        emptyView.setPadding(dp(16), dp(8), dp(16), dp(8))
        emptyView.visibility = View.GONE
        root.addView(emptyView)

        root.addView(Ui.button(this, getString(R.string.back)) { finish() })

        setContentView(root)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Re-apply the theme in case it changed while this screen was in the background.
        Ui.applyTheme(ThemeStore(filesDir).palette())
        refresh()
    }

    // Converts dp to pixels.
    private fun dp(v: Int): Int {
        return Ui.dp(this, v)
    }

    private fun filtered(): List<Worker> {
        val scoped = if (filterKind == "raw") workers.filter { it.company == filterValue }
        else workers.filter { it.companyGroup() == filterValue }
        return WorkerSearch.byUrgency(scoped, today)
    }

    private fun refresh() {
        workers = store.load()
        val list = filtered()
        // Kept as a Context because inside the anonymous adapter below, this refers to the
        // adapter.
        val ctx: Context = this
        // For example, value "Alpha" with 3 workers gives "Alpha — 3 workers"; with 1 worker it
        // gives "1 worker".
        titleView.text = "$filterValue — " + (if (list.size == 1) "1 worker" else "${list.size} workers")
        subView.text = "Tap a worker to open their profile. Long-press to delete."

        if (list.isEmpty()) {
            // Clears rows left from an earlier refresh, such as after the last worker is deleted.
            listView.adapter = null
            emptyView.text = getString(R.string.no_workers)
            emptyView.visibility = View.VISIBLE
            return
        }
        emptyView.visibility = View.GONE

        // A new adapter on every refresh; it closes over this call's list, so the rows never
        // change until the next refresh.
        listView.adapter = object : BaseAdapter() {
            override fun getCount(): Int = list.size

            override fun getItem(position: Int): Worker = list[position]

            override fun getItemId(position: Int): Long = list[position].serial.toLong()

            // convertView is ignored, so a new row view is built for every position.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val w = list[position]
                return workerRowView(
                    ctx, w, today,
                    {
                        startActivity(
                            Intent(ctx, WorkerDetailActivity::class.java)
                                .putExtra("serial", w.serial)
                        )
                    },
                    { confirmDeleteWorker(w) }
                )
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the worker and saves the list.
     */
    internal fun confirmDeleteWorker(w: Worker) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_worker_title, w.name))
            .setMessage(getString(R.string.delete_worker_message))
            .setPositiveButton(R.string.delete_confirm) { _, _ ->
                workers = DeleteWorker.delete(workers, filesDir, w.serial)
                store.save(workers)
                SyncManager.noteLocalChange()
                Toast.makeText(this, R.string.worker_deleted, Toast.LENGTH_SHORT).show()
                // Reloads from the store, so the list and the count in the title reflect the
                // deletion.
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
