/*
 * Foreground service that owns the lifetime of the HTTP server. Callers use the companion's start
 * and stop, which send ACTION_START or ACTION_STOP intents. onStartCommand keeps the tree URI and
 * calls startServer, which posts the notification and then starts the server, or it calls
 * stopServer and stops itself. The companion's isRunning, currentPort and listener are
 * process-wide state for the UI and are updated on each start and stop. The server reads the
 * treeUri field on every request, so a later START with a new URI takes effect on a server that is
 * already running.
 */
package com.miveno

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

class NoteServerService : Service() {

    /**
     * Null whenever no server is running.
     */
    private var httpServer: NoteHttpServer? = null
    /**
     * A START without the URI extra keeps the previous value.
     */
    private var treeUri: Uri? = null

    companion object {
        const val ACTION_START = "com.miveno.action.START"
        const val ACTION_STOP = "com.miveno.action.STOP"
        const val EXTRA_PORT = "extra_port"
        const val EXTRA_TREE_URI = "extra_tree_uri"
        const val CHANNEL_ID = "miveno_server_channel"
        const val NOTIFICATION_ID = 1001

        // Observable state
        var isRunning = false
            private set
        /**
         * Keeps the last port after a stop, and the stop notice to the listener reports that port.
         */
        var currentPort = 8765
            private set
        /**
         * Service callbacks run on the main thread, so this is invoked there as (running, port).
         */
        var onStateChangeListener: ((Boolean, Int) -> Unit)? = null

        /**
         * The URI travels as a string extra and is parsed back in onStartCommand.
         */
        fun start(context: Context, port: Int, treeUri: Uri) {
            val intent = Intent(context, NoteServerService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_PORT, port)
                putExtra(EXTRA_TREE_URI, treeUri.toString())
            }
            context.startForegroundService(intent)
        }

        /**
         * A plain startService is enough because this only delivers ACTION_STOP to a service that
         * may already exist.
         */
        fun stop(context: Context) {
            val intent = Intent(context, NoteServerService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * A null intent or an unknown action falls through to the redelivery return.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val port = intent.getIntExtra(EXTRA_PORT, 8765)
                val uriStr = intent.getStringExtra(EXTRA_TREE_URI)
                if (uriStr != null) {
                    treeUri = Uri.parse(uriStr)
                }
                startServer(port)
            }
            // NOT_STICKY keeps the system from recreating the service after an explicit stop.
            ACTION_STOP -> {
                stopServer()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // The last start is handed back after the system restarts the service, so the server comes up again
        return START_REDELIVER_INTENT
    }

    /**
     * There are three outcomes. With no URI the service stops itself. With the same port and a
     * live server nothing happens. Otherwise any live server is stopped and a new one is made, so
     * a running 8765 that receives START 9000 ends up serving 9000.
     */
    private fun startServer(port: Int) {
        if (treeUri == null) {
            stopSelf()
            return
        }

        if (httpServer != null && httpServer!!.isAlive && currentPort == port) {
            return // Already running
        }

        if (httpServer?.isAlive == true) {
            httpServer?.stop()
        }

        try {
            // Build Foreground Notification; entered before the server starts, since a service started with
            // startForegroundService must call startForeground even when the server then fails to start
            val notification = buildNotification(port)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }

            // The lambda captures the service and reads the field on each call instead of copying
            // the current URI.
            httpServer = NoteHttpServer(this, { treeUri }, port)
            httpServer!!.start()
            
            currentPort = port
            isRunning = true
            
            onStateChangeListener?.invoke(true, port)
        } catch (e: Exception) {
            Log.e("NoteServerService", "Server failed to start on port $port", e)
            isRunning = false
            onStateChangeListener?.invoke(false, port)
            stopSelf()
        }
    }

    /**
     * This runs on both ACTION_STOP and onDestroy, so the listener can be told "stopped" twice.
     * Each step tolerates an already stopped state.
     */
    private fun stopServer() {
        httpServer?.let {
            if (it.isAlive) {
                it.stop()
            }
        }
        httpServer = null
        isRunning = false
        onStateChangeListener?.invoke(false, currentPort)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The distinct request codes 0 and 1 keep the open-app and stop PendingIntents separate. The
     * Stop action sends ACTION_STOP straight to this service.
     */
    private fun buildNotification(port: Int): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val pendingOpen = PendingIntent.getActivity(
            this, 0, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, NoteServerService::class.java).apply {
            action = ACTION_STOP
        }
        val pendingStop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MiveNo Server")
            .setContentText("Running on http://127.0.0.1:$port")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingOpen)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", pendingStop)
            .build()
    }

    /**
     * This is called from onCreate, so the channel exists before buildNotification uses
     * CHANNEL_ID.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MiveNo Server Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Maintains MiveNo background HTTP server"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        stopServer()
        super.onDestroy()
    }

    /**
     * Binding is refused, so the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
