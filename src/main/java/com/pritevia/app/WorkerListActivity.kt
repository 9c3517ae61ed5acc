package com.pritevia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
     * The whole stored list; filtered() narrows it for display, and refresh() replaces it.
     */
    private var workers: List<Worker> = emptyList()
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
        Ui.applyTheme(ThemeStore(getFilesDir()).palette())

        // Missing extras fall back to group filtering with an empty value.
        filterKind = getIntent().getStringExtra("filterKind") ?: "group"
        filterValue = getIntent().getStringExtra("filterValue") ?: ""
        store = WorkerStore(getFilesDir())

        val ctx: Context = this
        val root: LinearLayout = Ui.column(ctx)

        titleView = Ui.label(ctx, "", 22f, true, Ui.INK)
        titleView.setPadding(dp(16), dp(16), dp(16), 0)
        root.addView(titleView)

        subView = Ui.label(ctx, "", 14f, color = Ui.GREY)
        subView.setPadding(dp(16), dp(6), dp(16), dp(10))
        root.addView(subView)

        listView = ListView(ctx)
        // Width match_parent with height 0 and weight 1, so the list fills the space between the
        // header and the Back button.
        listView.setLayoutParams(LinearLayout.LayoutParams(-1, 0, 1f))
        listView.setDivider(null)
        listView.setPadding(dp(10), 0, dp(10), 0)
        root.addView(listView)

        emptyView = Ui.label(ctx, "", 15f, color = Ui.GREY)
        emptyView.setPadding(dp(16), dp(8), dp(16), dp(8))
        emptyView.setVisibility(View.GONE)
        root.addView(emptyView)

        root.addView(Ui.button(ctx, getString(R.string.back), { finish() }))

        setContentView(root)
        // Needs every lateinit view above to be assigned; onResume calls it again, so the first
        // display loads the store twice.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Re-apply the theme in case it changed while this screen was in the background.
        Ui.applyTheme(ThemeStore(getFilesDir()).palette())
        refresh()
    }

    // Converts dp to pixels.
    private fun dp(v: Int): Int {
        return Ui.dp(this, v)
    }

    private fun filtered(): List<Worker> {
        val scoped: MutableList<Worker>
        // "raw" matches the company exactly; any other kind matches companyGroup().
        if (filterKind == "raw") {
            scoped = ArrayList<Worker>()
            for (w: Worker in workers) if (w.company == filterValue) scoped.add(w)
        } else {
            scoped = ArrayList<Worker>()
            for (w: Worker in workers) if (w.companyGroup() == filterValue) scoped.add(w)
        }
        // Sorting happens after scoping, so urgency order only covers workers in this company or
        // group.
        return WorkerSearch.byUrgency(scoped, today)
    }

    private fun refresh() {
        // Reloads from storage each time, so changes made on the profile screen show on return.
        workers = store.load()
        val list: List<Worker> = filtered()
        val ctx: Context = this
        // One worker reads "X — 1 worker"; three read "X — 3 workers".
        titleView.setText(filterValue + " — " + (if (list.size == 1) "1 worker" else "" + list.size + " workers"))
        subView.setText("Tap a worker to open their profile. Long-press to delete.")

        if (list.isEmpty()) {
            // Drops the old adapter, so rows from the last load vanish once the final worker is
            // deleted.
            listView.setAdapter(null)
            emptyView.setText(getString(R.string.no_workers))
            emptyView.setVisibility(View.VISIBLE)
            return
        }
        emptyView.setVisibility(View.GONE)

        val adapter: BaseAdapter? = object : BaseAdapter() {
            override fun getCount(): Int {
                return list.size
            }

            override fun getItem(position: Int): Worker {
                return list.get(position)
            }

            override fun getItemId(position: Int): Long {
                // The worker's serial serves as the row id.
                return list.get(position).serial.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val w: Worker = list.get(position)
                return workerRowView(
                    ctx, w, today,
                    {
                        // Only the serial is passed to the profile screen, not the worker itself.
                        startActivity(
                            Intent(ctx, WorkerDetailActivity::class.java)
                                .putExtra("serial", w.serial)
                        )
                    },
                    { confirmDeleteWorker(w) }
                )
            }
        }
        listView.setAdapter(adapter)
    }

    /**
     * Asks for confirmation, then deletes the worker and saves the list.
     */
    internal fun confirmDeleteWorker(w: Worker) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_worker_title, w.name))
            .setMessage(getString(R.string.delete_worker_message))
            .setPositiveButton(R.string.delete_confirm, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Deletes by serial from the in-memory list, saves that list, then refresh()
                    // reads it back from the store.
                    workers = DeleteWorker.delete(workers, getFilesDir(), w.serial).toMutableList()
                    store.save(workers)
                    SyncManager.noteLocalChange()
                    Toast.makeText(this@WorkerListActivity, R.string.worker_deleted, Toast.LENGTH_SHORT).show()
                    refresh()
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
