package com.miveno

import com.miveno.stubs.AndroidHost
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoteHttpServerTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Chosen once per test instance; the socket is closed so that the app can bind the same
     * number.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /** The folder the app serves: a file, its twin in another case, a dot file, an image, a subfolder with a file. */
    @Before
    fun serveFolderThroughTheApp() {
        File(temp.root, "notes.txt").writeText("Grüße ✓\n")
        // Differs from notes.txt only in case; the root listing expects just one entry for the
        // two.
        File(temp.root, "NOTES.txt").writeText("twin")
        File(temp.root, ".hidden").writeText("hidden")
        // Neither this file nor .hidden shows in the root listing, which holds only notes.txt and
        // sub.
        File(temp.root, "photo.png").writeBytes(byteArrayOf(0x89.toByte(), 0x50))
        File(temp.newFolder("Sub"), "b.txt").writeText("inner")
        // Returns only after the service has started, so the server is already listening when a
        // test runs.
        AndroidHost.startApp(temp.root, "$port")
    }

    @After
    fun stopService() {
        NoteServerService.stop(RuntimeEnvironment.getApplication())
        AndroidHost.runStartedServices()
    }

    private fun open(path: String, port: Int = this.port) =
        URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection

    private fun get(path: String, port: Int = this.port): Pair<Int, String> {
        val connection = open(path, port)
        // HttpURLConnection throws when inputStream is read on a 4xx or 5xx status, so those
        // bodies are read from errorStream.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.readBytes().toString(Charsets.UTF_8)
    }

    private fun error(response: Pair<Int, String>) = response.first to JSONObject(response.second).getString("error")

    private fun entries(path: String): List<JSONObject> {
        val (status, body) = get(path)
        assertEquals(200, status)
        val array = JSONArray(body)
        // Sorting by lowercased name keeps the assertions apart from the server's order, so in the
        // root listing the file comes first and root[1] is Sub.
        return (0 until array.length()).map { array.getJSONObject(it) }.sortedBy { it.getString("name").lowercase() }
    }

    /** The Access-Control-Allow-Origin that a page from [origin] gets for /tree, if any (HttpURLConnection sends no Origin). */
    private fun allowedOrigin(method: String, origin: String): String? = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port/tree")).version(HttpClient.Version.HTTP_1_1)
            .method(method, HttpRequest.BodyPublishers.noBody()).header("Origin", origin).build(),
        HttpResponse.BodyHandlers.discarding()
    ).headers().firstValue("Access-Control-Allow-Origin").orElse(null)

    @Test
    fun treeListsFoldersAndFilesOnceWithoutDotFilesAndEntersSubfoldersWhateverTheCase() {
        val root = entries("/tree")
        assertEquals(listOf("notes.txt", "sub"), root.map { it.getString("name").lowercase() })
        assertEquals(listOf(false, true), root.map { it.getBoolean("isDir") })
        // The folder's file time passes unchanged from the provider's last-modified column into
        // the JSON.
        assertEquals(File(temp.root, "Sub").lastModified(), root[1].getLong("lastModified"))

        // "sub" reaches the folder named Sub, so paths are matched without regard to case.
        val sub = entries("/tree?path=sub")
        assertEquals(listOf("b.txt"), sub.map { it.getString("name") })
        assertEquals(File(temp.root, "Sub/b.txt").lastModified(), sub[0].getLong("lastModified"))
        // The 404 message repeats the path exactly as it was requested.
        assertEquals(404 to "Directory not found: missing", error(get("/tree?path=missing")))
    }

    @Test
    fun fileGivesTheTextAsUtf8WhateverTheCaseOrAnError() {
        assertEquals(200 to "Grüße ✓\n", get("/file?path=notes.txt"))
        // Both segments differ in case from Sub/b.txt and are still found.
        assertEquals(200 to "inner", get("/file?path=SUB/B.txt"))
        assertEquals(400 to "Missing path parameter", error(get("/file")))
        assertEquals(404 to "File not found: Sub/none.txt", error(get("/file?path=Sub/none.txt")))
    }

    @Test
    fun optionsGetsCorsHeadersUnknownEndpointsAndAMissingFolderGiveErrors() {
        val options = open("/tree").apply { requestMethod = "OPTIONS" }
        assertEquals(200, options.responseCode)
        // An allowed origin is echoed back as given; the origin on the next line gets no header at
        // all.
        assertEquals("http://localhost:3000", allowedOrigin("OPTIONS", "http://localhost:3000"))
        assertNull(allowedOrigin("GET", "https://example.com"))
        assertEquals("GET, OPTIONS", options.getHeaderField("Access-Control-Allow-Methods"))
        assertEquals("Content-Type, Authorization", options.getHeaderField("Access-Control-Allow-Headers"))
        assertEquals(404 to "Unknown endpoint: /notes", error(get("/notes")))

        val noFolderPort = ServerSocket(0).use { it.localPort }
        // A second server whose root supplier gives null, on its own port, so the app's server is
        // not touched; the finally block stops it even when the assertion fails.
        val noFolder = NoteHttpServer(RuntimeEnvironment.getApplication(), { null }, noFolderPort).apply { start() }
        try {
            assertEquals(400 to "No root folder selected. Open MiveNo Android app and choose a directory.",
                error(get("/tree", noFolderPort)))
        } finally {
            noFolder.stop()
        }
    }
}
