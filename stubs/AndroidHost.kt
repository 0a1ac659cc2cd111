// Stand-in for Android's own part in running the app, which Robolectric leaves out: the launcher, the
// system's folder picker answering with a folder's tree URI, and the system handing each service intent
// to the service.
package com.miveno.stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.miveno.MainActivity
import com.miveno.NoteServerService
import com.miveno.R
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private var service: ServiceController<NoteServerService>? = null
    private var startId = 0

    /** Registers the documents provider stand-in, as the system has its provider. */
    fun registerDocuments() {
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(FolderDocumentsProvider.AUTHORITY)
    }

    /**
     * Launches MainActivity as the launcher does, types [port] into the port field unless it is empty,
     * chooses [folder] with "Select Folder" and runs the service that this starts.
     */
    fun startApp(folder: File, port: String): MainActivity {
        registerDocuments()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        if (port.isNotEmpty()) activity.findViewById<EditText>(R.id.etServerPort).setText(port)
        chooseFolder(activity, folder)
        runStartedServices()
        return activity
    }

    /** Presses "Select Folder" and answers the folder picker it opens, as the user choosing [folder] would. */
    fun chooseFolder(activity: Activity, folder: File) {
        activity.findViewById<View>(R.id.btnSelectFolder).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "no folder picker open: ${request.intent}" }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(FolderDocumentsProvider.treeUri(folder)))
    }

    /**
     * Hands each service intent started since the last call to NoteServerService, creating the service
     * when none runs and destroying it once it stops itself. Returns the running service, if any.
     */
    fun runStartedServices(): NoteServerService? {
        // Unlike Android, which hands each started intent to onStartCommand by itself, intents
        // here wait in Robolectric's queue until this loop runs.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val controller = service?.withIntent(intent)
                ?: Robolectric.buildService(NoteServerService::class.java, intent).create()
            service = controller
            // Flags are always 0 and startId counts across every service this object built, not
            // from 1 for each new instance.
            controller.startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        return service?.get()
    }
}
