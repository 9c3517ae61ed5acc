/*
 * Exposes files under the app's filesDir as content URIs, read-only unless the caller's mode
 * contains 'w'. uriForFile turns a file into a URI path relative to filesDir, and fileForUri maps
 * such a path back. fileForUri refuses paths containing "..", paths that resolve outside filesDir
 * and files that do not exist. Query, insert, update and delete do nothing, and getType answers
 * from the file extension alone.
 */
package com.pritevia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves attached documents from the app's files directory through content URIs.
 */
class DocProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.pritevia.app.documents"

        /** Content URI for a file inside filesDir; files outside it yield null. */
        fun uriForFile(ctx: Context, file: File): Uri? {
            val root = ctx.filesDir.canonicalPath
            val target = file.canonicalPath
            // Canonical paths resolve symlinks and ".." first, so a file reached through them is
            // judged by where it really lies.
            if (!target.startsWith(root)) return null
            // The remainder keeps its leading separator: a root of /data/files and a file at
            // /data/files/docs/7/a.pdf give "/docs/7/a.pdf".
            val relative = target.substring(root.length)
            return Uri.parse("content://$AUTHORITY/$relative")
        }
    }

    private fun fileForUri(uri: Uri): File? {
        val raw = uri.path ?: return null
        if (raw.contains("..")) return null
        val base = context?.filesDir ?: return null
        val candidate = File(base, raw)
        val root = base.canonicalPath
        if (!candidate.canonicalPath.startsWith(root)) return null
        return if (candidate.exists()) candidate else null
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // A URI that fails the checks in fileForUri gets null back rather than an exception.
        val f = fileForUri(uri) ?: return null
        val flags = if (mode.contains('w')) ParcelFileDescriptor.MODE_READ_WRITE else ParcelFileDescriptor.MODE_READ_ONLY
        return ParcelFileDescriptor.open(f, flags)
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? {
        val name = uri.lastPathSegment ?: return null
        return when {
            name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) -> "image/jpeg"
            name.endsWith(".png", true) -> "image/png"
            name.endsWith(".pdf", true) -> "application/pdf"
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
