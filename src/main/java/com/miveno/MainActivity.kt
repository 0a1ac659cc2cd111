/*
 * Lets the user pick a notes folder with the system document picker, keeps read access to it
 * across restarts, and starts or stops NoteServerService on a chosen port, passing it that port
 * and the folder URI. onCreate restores the saved folder and port from shared preferences, wires
 * the buttons, and starts the server by itself when a folder is known and the service is not
 * already running. While the activity is in the foreground, it registers a listener on
 * NoteServerService so start and stop changes redraw the status line; onPause removes that
 * listener. It also shows, and lets the user change, the battery-optimization exemption and the
 * notification permission.
 */
package com.miveno

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

class MainActivity : AppCompatActivity() {
    private lateinit var tvFolderStatus: TextView
    private lateinit var tvServerStatus: TextView
    private lateinit var tvBatteryStatus: TextView
    private lateinit var tvNotificationStatus: TextView
    private lateinit var etServerPort: EditText
    private lateinit var btnSelectFolder: Button
    private lateinit var btnToggleServer: Button
    private lateinit var btnBatteryOptimization: Button
    private lateinit var btnNotificationPermission: Button

    /**
     * Preferences file that holds the chosen tree URI and the last valid port; every preference
     * read and write in this class uses it.
     */
    private val prefsName = "MiveNoPrefs"
    private val keyTreeUri = "saved_tree_uri"
    private val keyServerPort = "saved_server_port"

    /**
     * Null until a folder is picked or restored; while it is null, startServer refuses to run and
     * updateFolderUI shows the placeholder text.
     */
    private var currentTreeUri: Uri? = null

    private val openDocumentTreeLauncher: ActivityResultLauncher<Uri?> = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // Takes a persistable grant so the saved URI string still opens the folder after the
            // process restarts; only read access is requested and kept.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            currentTreeUri = uri
            getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                .putString(keyTreeUri, uri.toString()).apply()
            updateFolderUI()
            // Picking a folder starts the server right away, using whatever port is in the text
            // field at that moment.
            startServer()
        }
    }

    private val requestNotificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The granted flag passed to the callback is ignored; the status line is recomputed from
        // the actual permission state instead.
        updateNotificationUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvFolderStatus = findViewById(R.id.tvFolderStatus)
        tvServerStatus = findViewById(R.id.tvServerStatus)
        tvBatteryStatus = findViewById(R.id.tvBatteryStatus)
        tvNotificationStatus = findViewById(R.id.tvNotificationStatus)
        etServerPort = findViewById(R.id.etServerPort)
        btnSelectFolder = findViewById(R.id.btnSelectFolder)
        btnToggleServer = findViewById(R.id.btnToggleServer)
        btnBatteryOptimization = findViewById(R.id.btnBatteryOptimization)
        btnNotificationPermission = findViewById(R.id.btnNotificationPermission)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // 8765 is the default when no port has been saved; getPort falls back to the same value.
        val savedPort = getSharedPreferences(prefsName, MODE_PRIVATE).getInt(keyServerPort, 8765)
        etServerPort.setText(savedPort.toString())

        val savedUriStr = getSharedPreferences(prefsName, MODE_PRIVATE).getString(keyTreeUri, null)
        if (savedUriStr != null) {
            // If parsing fails, the folder stays unset, and the screen shows the none-selected
            // text.
            try {
                currentTreeUri = Uri.parse(savedUriStr)
            } catch (e: Exception) {
                currentTreeUri = null
            }
        }

        updateFolderUI()
        updateBatteryUI()
        updateNotificationUI()
        // Reads the service's static state so the screen matches a server that kept running while
        // the activity was gone.
        updateServerUI(NoteServerService.isRunning, NoteServerService.currentPort)

        btnSelectFolder.setOnClickListener {
            openDocumentTreeLauncher.launch(null)
        }

        btnToggleServer.setOnClickListener {
            if (NoteServerService.isRunning) {
                NoteServerService.stop(this)
            } else {
                startServer()
            }
        }

        btnBatteryOptimization.setOnClickListener {
            requestDisableBatteryOptimization()
        }

        btnNotificationPermission.setOnClickListener {
            requestNotificationPermission()
        }

        // Auto-start happens only when a folder was restored and the service is not already
        // running, so recreating the activity does not start a second server.
        if (currentTreeUri != null && !NoteServerService.isRunning) {
            startServer()
        }
    }

    override fun onResume() {
        super.onResume()
        updateBatteryUI()
        updateNotificationUI()
        // runOnUiThread moves the view update onto the main thread, whatever thread the service
        // calls from; the direct updateServerUI call below catches changes made while the activity
        // was paused.
        NoteServerService.onStateChangeListener = { running, port ->
            runOnUiThread {
                updateServerUI(running, port)
            }
        }
        updateServerUI(NoteServerService.isRunning, NoteServerService.currentPort)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so the service keeps no callback into this activity's views while it is not
        // visible.
        NoteServerService.onStateChangeListener = null
        // Saves the typed port only when it parses and lies in 1024..65535; for example, "80" or
        // "abc" leaves the stored value unchanged.
        val port = etServerPort.text.toString().trim().toIntOrNull()
        if (port != null && port in 1024..65535) {
            getSharedPreferences(prefsName, MODE_PRIVATE).edit().putInt(keyServerPort, port).apply()
        }
    }

    /**
     * When running, the field is overwritten with the port in use and disabled, so it cannot drift
     * from the live server; when stopped, it is only re-enabled and its text is kept.
     */
    private fun updateServerUI(running: Boolean, port: Int) {
        if (running) {
            tvServerStatus.text = "Server: Running on http://127.0.0.1:$port"
            btnToggleServer.text = "Stop Server"
            etServerPort.setText(port.toString())
            etServerPort.isEnabled = false
        } else {
            tvServerStatus.text = "Server: Stopped"
            btnToggleServer.text = "Start Server"
            etServerPort.isEnabled = true
        }
    }

    /**
     * Returns the typed port if it is valid; otherwise it shows a toast, resets the field and
     * returns 8765. For example, "70000" and "443" both fail the 1024..65535 check and yield 8765.
     */
    private fun getPort(): Int {
        val portStr = etServerPort.text.toString().trim()
        val port = portStr.toIntOrNull()
        if (port == null || port !in 1024..65535) {
            Toast.makeText(this, "Invalid port ($portStr). Resetting to 8765.", Toast.LENGTH_SHORT).show()
            etServerPort.setText("8765")
            return 8765
        }
        return port
    }

    private fun isBatteryOptimizationIgnored(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    private fun updateBatteryUI() {
        val isIgnoring = isBatteryOptimizationIgnored()
        if (isIgnoring) {
            tvBatteryStatus.text = "Battery: Unrestricted (Optimization Disabled)"
            tvBatteryStatus.setTextColor(0xFF2E7D32.toInt()) // Green
            btnBatteryOptimization.text = "Battery Settings (Unrestricted ✓)"
        } else {
            tvBatteryStatus.text = "Battery: Optimized (May be killed in background)"
            tvBatteryStatus.setTextColor(0xFFD32F2F.toInt()) // Red
            btnBatteryOptimization.text = "Disable Battery Optimization"
        }
    }

    /**
     * From Android 13, the answer is the POST_NOTIFICATIONS grant; before that, it asks
     * NotificationManager and treats a missing service as enabled.
     */
    private fun areNotificationsEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.areNotificationsEnabled() ?: true
        }
    }

    private fun updateNotificationUI() {
        val isEnabled = areNotificationsEnabled()
        if (isEnabled) {
            tvNotificationStatus.text = "Notification: Allowed (Persistent Notice Active)"
            tvNotificationStatus.setTextColor(0xFF2E7D32.toInt()) // Green
            btnNotificationPermission.text = "Notification Settings (Allowed ✓)"
        } else {
            tvNotificationStatus.text = "Notification: Blocked (Notice Won't Display)"
            tvNotificationStatus.setTextColor(0xFFD32F2F.toInt()) // Red
            btnNotificationPermission.text = "Enable Notification Permission"
        }
    }

    /**
     * Asks for the permission while it is not yet granted on Android 13+. Otherwise it opens the
     * app's notification settings, then falls back to the app details page, and finally shows a
     * toast if both fail.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            try {
                val intent = Intent().apply {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                }
                startActivity(intent)
            } catch (e: Exception) {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                } catch (ex: Exception) {
                    Toast.makeText(this, "Unable to open notification settings", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Tries the per-app exemption prompt first, then the general battery-optimization list, then
     * the app details page.
     */
    private fun requestDisableBatteryOptimization() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(intent)
            } catch (ex: Exception) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        }
    }

    private fun updateFolderUI() {
        if (currentTreeUri != null) {
            val documentFile = DocumentFile.fromTreeUri(this, currentTreeUri!!)
            // The name falls back from the DocumentFile name, to the URI's last path segment, to a
            // fixed label.
            val folderName = documentFile?.name ?: currentTreeUri!!.lastPathSegment ?: "Selected Folder"
            tvFolderStatus.text = "Root Folder: $folderName"
        } else {
            tvFolderStatus.text = "Root Folder: (None selected - please choose a folder)"
        }
    }

    private fun startServer() {
        if (currentTreeUri == null) {
            Toast.makeText(this, "Please select a notes folder first", Toast.LENGTH_SHORT).show()
            return
        }
        val port = getPort()
        // Stores the port before starting, so a reset to 8765 made by getPort is saved as well.
        getSharedPreferences(prefsName, MODE_PRIVATE).edit().putInt(keyServerPort, port).apply()
        NoteServerService.start(this, port, currentTreeUri!!)
        // Marks the server as running at once rather than waiting for the service's state
        // callback.
        updateServerUI(true, port)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
