/*
 * Drives MainActivity under Robolectric and checks what its screen shows and which intents it
 * sends for the folder choice, the port field, the server toggle, battery optimization and
 * notification permission. Each test launches a fresh activity with launch(). AndroidHost plays
 * the system's part: it registers the documents provider before each test, answers the folder
 * picker and hands queued service intents to NoteServerService. A service start or stop only
 * queues an intent, so tests call runStartedServices before asserting on NoteServerService's own
 * state (isRunning, currentPort, onStateChangeListener). That state lives on NoteServerService
 * itself rather than on one activity, so stopService must run after every test, or the next test
 * would begin with a running server.
 */
package com.miveno

import android.Manifest
import android.app.Notification
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.miveno.stubs.AndroidHost
import com.miveno.stubs.FolderDocumentsProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so every use reads the application Robolectric created
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed at once so the server
     * under test can bind that number.
     */
    private val freePort = ServerSocket(0).use { it.localPort }

    @Before
    fun registerDocuments() = AndroidHost.registerDocuments()

    @After
    fun stopService() {
        // stop only queues the stop intent; the next line delivers it, so the server really shuts
        // down and frees its port before the next test.
        NoteServerService.stop(app)
        AndroidHost.runStartedServices()
    }

    /**
     * setup() runs the whole start-up sequence through resume and makes the activity visible, so
     * the screen is fully filled in when a test reads it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.portField() = findViewById<EditText>(R.id.etServerPort)

    /** Whether the service runs, and what the screen shows of it: status line, toggle button, port field. */
    private fun MainActivity.assertServerShown(running: Boolean, status: String, button: String) {
        assertEquals(running, NoteServerService.isRunning)
        assertEquals(status, text(R.id.tvServerStatus))
        assertEquals(button, text(R.id.btnToggleServer))
        // The port field is enabled exactly when the server is stopped, so its port cannot be
        // edited under a running server.
        assertEquals(!running, portField().isEnabled)
    }

    @Test
    fun firstLaunchShowsNoFolderStoppedServerAndDefaultPortThenThePortSavedOnPause() {
        val controller = launch()
        val activity = controller.get()
        assertEquals("Root Folder: (None selected - please choose a folder)", activity.text(R.id.tvFolderStatus))
        assertEquals("Server: Stopped", activity.text(R.id.tvServerStatus))
        assertEquals("8765", activity.text(R.id.etServerPort))

        // The port is written to preferences on pause, not as it is typed, which is why the new
        // value shows only in the next launch.
        activity.portField().setText("9123")
        controller.pause()
        val next = launch()
        assertEquals("9123", next.get().text(R.id.etServerPort))
        // 80 is refused, as anInvalidPortIsResetTo8765 shows, so this pause leaves 9123 saved, and
        // the third launch reads 9123 back.
        next.get().portField().setText("80")
        next.pause()
        assertEquals("9123", launch().get().text(R.id.etServerPort))
    }

    @Test
    fun choosingAFolderShowsItsNameSavesItKeepsReadAccessAndStartsTheServiceOnThePort() {
        val folder = temp.newFolder("Notes")
        val activity = launch().get()
        activity.portField().setText("9001")
        AndroidHost.chooseFolder(activity, folder)

        val treeUri = FolderDocumentsProvider.treeUri(folder)
        assertEquals("Root Folder: Notes", activity.text(R.id.tvFolderStatus))
        assertEquals(treeUri.toString(), app.getSharedPreferences("MiveNoPrefs", Context.MODE_PRIVATE)
            .getString("saved_tree_uri", null))
        // single() also proves exactly one persisted permission was taken for the chosen tree.
        val permission = app.contentResolver.persistedUriPermissions.single()
        assertEquals(treeUri, permission.uri)
        assertTrue(permission.isReadPermission)
        // No runStartedServices call has run yet, so the start intent is still queued and can be
        // popped and inspected here.
        val start = shadowOf(app).nextStartedService
        assertEquals(NoteServerService.ACTION_START, start.action)
        assertEquals(9001, start.getIntExtra(NoteServerService.EXTRA_PORT, 0))
        assertEquals(treeUri.toString(), start.getStringExtra(NoteServerService.EXTRA_TREE_URI))
    }

    @Test
    fun toggleButtonStartsAndStopsTheServerButNotWithoutAFolder() {
        val activity = launch().get()
        activity.click(R.id.btnToggleServer)
        assertEquals("Please select a notes folder first", ShadowToast.getTextOfLatestToast())
        // Without a folder the toggle only warns and queues no service intent at all.
        assertNull(shadowOf(app).nextStartedService)

        activity.portField().setText("$freePort")
        AndroidHost.chooseFolder(activity, temp.root)
        // Choosing the folder already started the server, so the first click below stops it and
        // the second starts it again.
        AndroidHost.runStartedServices()
        activity.click(R.id.btnToggleServer)
        AndroidHost.runStartedServices()
        activity.assertServerShown(false, "Server: Stopped", "Start Server")

        activity.click(R.id.btnToggleServer)
        AndroidHost.runStartedServices()
        // The status shows the loopback address with the port read from the field, here the free
        // port typed above.
        activity.assertServerShown(true, "Server: Running on http://127.0.0.1:$freePort", "Stop Server")
    }

    @Test
    fun anInvalidPortIsResetTo8765() {
        val activity = launch().get()
        AndroidHost.chooseFolder(activity, temp.root)
        // Pops the start intent that choosing the folder queued, without running it, so isRunning
        // stays false and each click below starts the server instead of stopping it.
        shadowOf(app).nextStartedService
        // "80" is an out-of-range number and "abc" is no number; both take the same reset path.
        for (text in listOf("80", "abc")) {
            activity.portField().setText(text)
            activity.click(R.id.btnToggleServer) // no service ran, so this starts one
            assertEquals("Invalid port ($text). Resetting to 8765.", ShadowToast.getTextOfLatestToast())
            assertEquals("8765", activity.text(R.id.etServerPort))
            // The reset value, not the typed text, is what the start intent carries.
            assertEquals(8765, shadowOf(app).nextStartedService.getIntExtra(NoteServerService.EXTRA_PORT, 0))
        }
    }

    @Test
    fun reopeningWithASavedFolderStartsTheServerUnlessItRuns() {
        // Preferences are written before launch, as an earlier run would have left them, with
        // commit so they are on disk before onCreate reads them.
        app.getSharedPreferences("MiveNoPrefs", Context.MODE_PRIVATE).edit()
            .putString("saved_tree_uri", FolderDocumentsProvider.treeUri(temp.root).toString())
            .putInt("saved_server_port", freePort).commit()
        launch()
        AndroidHost.runStartedServices()
        assertTrue(NoteServerService.isRunning)
        assertEquals(freePort, NoteServerService.currentPort)

        // runStartedServices above left the service running, so this second launch must queue no
        // start intent.
        launch()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun batteryStatusFollowsPowerManagerAndTheButtonAsksToIgnoreOptimizations() {
        val controller = launch()
        val activity = controller.get()
        // Robolectric's PowerManager reports that the app is not ignoring optimizations until the
        // shadow is told otherwise.
        assertEquals("Battery: Optimized (May be killed in background)", activity.text(R.id.tvBatteryStatus))
        assertEquals(0xFFD32F2F.toInt(), activity.findViewById<TextView>(R.id.tvBatteryStatus).currentTextColor)
        assertEquals("Disable Battery Optimization", activity.text(R.id.btnBatteryOptimization))
        activity.click(R.id.btnBatteryOptimization)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.miveno", request.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.miveno", true)
        // The battery status is read again on resume, so only pause and resume make the changed
        // shadow show on screen.
        controller.pause().resume()
        assertEquals("Battery: Unrestricted (Optimization Disabled)", activity.text(R.id.tvBatteryStatus))
        assertEquals(0xFF2E7D32.toInt(), activity.findViewById<TextView>(R.id.tvBatteryStatus).currentTextColor)
        assertEquals("Battery Settings (Unrestricted ✓)", activity.text(R.id.btnBatteryOptimization))
    }

    @Test
    fun notificationStatusFollowsThePermissionAndTheButtonAsksForItOrOpensSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = launch()
        val activity = controller.get()
        assertEquals("Notification: Allowed (Persistent Notice Active)", activity.text(R.id.tvNotificationStatus))
        // With the permission granted, the button opens the app's notification settings instead of
        // asking again, which the null below confirms.
        activity.click(R.id.btnNotificationPermission)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("com.miveno", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertNull(shadowOf(activity).lastRequestedPermission)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        assertEquals("Notification: Blocked (Notice Won't Display)", activity.text(R.id.tvNotificationStatus))
        // Once the permission is denied, the same button requests POST_NOTIFICATIONS at runtime.
        activity.click(R.id.btnNotificationPermission)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun theRunningServiceShowsItsNotificationWhoseStopActionStopsItAndTheScreenFollows() {
        val controller = launch()
        val activity = controller.get()
        // Starts the service directly rather than through the activity, to show that the screen
        // follows the service through its listener.
        NoteServerService.start(app, freePort, FolderDocumentsProvider.treeUri(temp.root))
        // Not null, because the start intent was delivered and the service does not stop itself on
        // a free port.
        val service = AndroidHost.runStartedServices()!!
        activity.assertServerShown(true, "Server: Running on http://127.0.0.1:$freePort", "Stop Server")
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("MiveNo Server", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Running on http://127.0.0.1:$freePort", notification.extras.getString(Notification.EXTRA_TEXT))

        // Sending the Stop action's PendingIntent queues a service intent, which the next line
        // delivers.
        notification.actions.single { it.title == "Stop" }.actionIntent.send()
        AndroidHost.runStartedServices()
        activity.assertServerShown(false, "Server: Stopped", "Start Server")
        controller.pause()
        // Pausing unregisters the activity, so the service no longer calls back into a paused
        // screen.
        assertNull(NoteServerService.onStateChangeListener)

        // A port in use: the service still enters the foreground, as Android demands, before it stops itself
        ServerSocket(freePort, 1, InetAddress.getLoopbackAddress()).use {
            NoteServerService.start(app, freePort, FolderDocumentsProvider.treeUri(temp.root))
            // A service built apart from AndroidHost, so the failed instance never becomes the one
            // that runStartedServices keeps as running.
            val failed = Robolectric.buildService(NoteServerService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1).get()
            // The foreground notification was posted with NOTIFICATION_ID even though binding
            // failed against the socket held open above.
            assertEquals(NoteServerService.NOTIFICATION_ID, shadowOf(failed).lastForegroundNotificationId)
            assertTrue(shadowOf(failed).isStoppedBySelf)
        }
    }
}
