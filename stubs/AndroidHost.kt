// Stand-in for Android's own part in running the app, which Robolectric leaves out: the system's folder
// picker answering with a folder's tree URI, and the system handing each service intent to the service.
package com.miveno.stubs

import android.app.Activity
import android.content.Intent
import com.miveno.NoteServerService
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

    /** Answers the folder picker that [activity] opened, as the user choosing [folder] would. */
    fun answerFolderPicker(activity: Activity, folder: File) {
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
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val controller = service?.withIntent(intent)
                ?: Robolectric.buildService(NoteServerService::class.java, intent).create()
            service = controller
            controller.startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        return service?.get()
    }
}
