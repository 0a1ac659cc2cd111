// The host's part of starting the app on this machine, as the launcher, the folder picker and Android do
// on a phone. README: `mvn test-compile exec:exec -Dfolder=<dir> [-Dport=<port>]` runs it under
// Robolectric; it serves until stopped (Ctrl-C or the end of its input), then ends its JVM.
package com.miveno.stubs

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.miveno.MainActivity
import com.miveno.R
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        AndroidHost.registerDocuments()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val port = System.getProperty("port").orEmpty()
        if (port.isNotEmpty()) activity.findViewById<EditText>(R.id.etServerPort).setText(port)
        activity.findViewById<Button>(R.id.btnSelectFolder).performClick()
        AndroidHost.answerFolderPicker(activity, File(System.getProperty("folder")))
        AndroidHost.runStartedServices()
        for (id in listOf(R.id.tvFolderStatus, R.id.tvServerStatus, R.id.tvBatteryStatus, R.id.tvNotificationStatus)) {
            println(activity.findViewById<TextView>(id).text)
        }
        while (System.`in`.read() != -1) continue
        exitProcess(0)
    }
}
