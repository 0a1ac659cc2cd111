/*
 * Serves a read-only HTTP API over a user-chosen document tree. /tree returns a folder's visible
 * subfolders and .txt files as a JSON array, and /file returns one file's text. Each request reads
 * the current tree URI from the provider, wraps it as a DocumentFile root, trims slashes from the
 * "path" query parameter and dispatches on the endpoint. Paths are resolved one segment at a time
 * through findChild, which tries an exact name first and then a case-insensitive match. Every
 * response, errors and preflights included, passes through addCorsHeaders.
 */
package com.miveno

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import fi.iki.elonen.NanoHTTPD
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

class NoteHttpServer(
    private val context: Context,
    private val treeUriProvider: () -> Uri?, // Lambda so the current tree URI is read on every request
    port: Int = 8765
) : NanoHTTPD("", port) {

    /**
     * OPTIONS is answered before the tree is checked, so a browser preflight succeeds even when no
     * folder has been chosen yet.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val params = session.parms
        val origin = session.headers["origin"]

        // Answer preflight requests so local web UI / cross origin requests are allowed
        if (session.method == Method.OPTIONS) {
            val res = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "")
            addCorsHeaders(res, origin)
            return res
        }

        // A null URI from the provider means no folder is chosen, which gives a 400 and not a 500.
        val treeUri = treeUriProvider() ?: return createErrorResponse(
            Response.Status.BAD_REQUEST,
            "No root folder selected. Open MiveNo Android app and choose a directory.",
            origin
        )

        val rootDoc = DocumentFile.fromTreeUri(context, treeUri)
            ?: return createErrorResponse(Response.Status.INTERNAL_ERROR, "Failed to access document tree storage.", origin)

        // A missing parameter is treated as the root folder.
        val rawPath = params["path"] ?: ""
        // Normalize path to handle / and avoid leading/trailing slash issues
        // Examples: "/work/project" -> "work/project", "" -> ""
        // NanoHTTPD has already decoded the parameter, so it is not decoded again ("+" stays "+")
        val path = rawPath.trim('/')

        // The match is on the exact string, so a path such as "/tree/" with a trailing slash gets
        // the 404 branch.
        return when (uri) {
            "/tree" -> handleTreeRequest(rootDoc, path, origin)
            "/file" -> handleFileRequest(rootDoc, path, origin)
            else -> createErrorResponse(Response.Status.NOT_FOUND, "Unknown endpoint: $uri", origin)
        }
    }

    private fun handleTreeRequest(rootDoc: DocumentFile, relativePath: String, origin: String?): Response {
        val targetDir = resolveDirectory(rootDoc, relativePath)
            ?: return createErrorResponse(Response.Status.NOT_FOUND, "Directory not found: $relativePath", origin)

        val files = targetDir.listFiles()
        val jsonArray = JSONArray()

        val addedNamesLower = mutableSetOf<String>()
        for (file in files) {
            // Children without a name are dropped.
            val name = file.name ?: continue
            if (name.startsWith(".")) continue // Skip platform/internal dot files

            // Prevent duplicate entries/aliases on case-insensitive filesystems in UI
            val nameLower = name.lowercase()
            // add returns false when the lowered name is already present, so with "Notes" followed
            // by "notes" only the first is kept. Dot files never reach this set.
            if (!addedNamesLower.add(nameLower)) continue

            if (file.isDirectory) {
                val obj = JSONObject().apply {
                    put("name", name)
                    put("isDir", true)
                    put("lastModified", file.lastModified())
                }
                jsonArray.put(obj)
            } else {
                if (name.endsWith(".txt", ignoreCase = true)) {
                    val obj = JSONObject().apply {
                        put("name", name)
                        put("isDir", false)
                        put("lastModified", file.lastModified())
                    }
                    jsonArray.put(obj)
                }
            }
        }

        val res = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", jsonArray.toString())
        addCorsHeaders(res, origin)
        return res
    }

    /**
     * The whole file is decoded as UTF-8 into one string before replying. A path of only slashes
     * such as "/" was trimmed to "" and gets the 400 here.
     */
    private fun handleFileRequest(rootDoc: DocumentFile, relativePath: String, origin: String?): Response {
        if (relativePath.isBlank()) {
            return createErrorResponse(Response.Status.BAD_REQUEST, "Missing path parameter", origin)
        }

        val targetFile = resolveFile(rootDoc, relativePath)
            ?: return createErrorResponse(Response.Status.NOT_FOUND, "File not found: $relativePath", origin)

        return try {
            val inputStream = context.contentResolver.openInputStream(targetFile.uri)
                ?: return createErrorResponse(Response.Status.INTERNAL_ERROR, "Cannot open file stream", origin)

            // use closes the reader, and with it the content stream, even when readText throws.
            val content = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
                reader.readText()
            }
            val res = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", content)
            addCorsHeaders(res, origin)
            res
        } catch (e: Exception) {
            createErrorResponse(Response.Status.INTERNAL_ERROR, "Error reading file: ${e.message}", origin)
        }
    }

    /**
     * The exists() check rejects a stale match from findFile. The fallback lists every child and
     * returns the first whose name matches ignoring case.
     */
    private fun findChild(dir: DocumentFile, name: String): DocumentFile? {
        val exact = dir.findFile(name)
        if (exact != null && exact.exists()) return exact
        // Case-insensitive fallback
        return dir.listFiles().firstOrNull { it.name?.equals(name, ignoreCase = true) == true }
    }

    /**
     * Empty segments are skipped, so "a//b" resolves like "a/b". Each step must land on a
     * directory, so "a/file.txt/b" returns null and the caller answers 404.
     */
    private fun resolveDirectory(root: DocumentFile, relativePath: String): DocumentFile? {
        var current = root
        if (relativePath.isEmpty()) return current

        val segments = relativePath.split('/')
        for (segment in segments) {
            if (segment.isEmpty()) continue
            current = findChild(current, segment) ?: return null
            if (!current.isDirectory) return null
        }
        return current
    }

    private fun resolveFile(root: DocumentFile, relativePath: String): DocumentFile? {
        val slashIndex = relativePath.lastIndexOf('/')
        return if (slashIndex == -1) {
            findChild(root, relativePath)
        } else {
            val parentPath = relativePath.substring(0, slashIndex)
            val fileName = relativePath.substring(slashIndex + 1)
            val parentDir = resolveDirectory(root, parentPath) ?: return null
            findChild(parentDir, fileName)
        }
    }

    /**
     * Errors get the body {"error": message} and the same CORS headers, so a page from an allowed
     * origin can read the reason.
     */
    private fun createErrorResponse(status: Response.Status, message: String, origin: String?): Response {
        val obj = JSONObject().apply {
            put("error", message)
        }
        val res = newFixedLengthResponse(status, "application/json; charset=utf-8", obj.toString())
        addCorsHeaders(res, origin)
        return res
    }

    // Only a local web UI (a page from localhost or 127.0.0.1) may read the answers; other sites get no Allow-Origin
    private val localOrigin = Regex("https?://(localhost|127\\.0\\.0\\.1)(:\\d+)?")

    private fun addCorsHeaders(response: Response, origin: String?) {
        if (origin != null && localOrigin.matches(origin)) {
            response.addHeader("Access-Control-Allow-Origin", origin)
        }
        response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
    }
}
