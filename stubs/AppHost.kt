// The host's part of starting the app on this machine, as Android does on a phone. README:
// `mvn test-compile exec:exec -Dfolder=<dir> [-Dport=<port>]` runs it under Robolectric; it prints the
// screen's status lines and serves until stopped (Ctrl-C or the end of its input), then ends its JVM.
package com.miveno.stubs

import android.widget.TextView
import com.miveno.R
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val activity = AndroidHost.startApp(File(System.getProperty("folder")), System.getProperty("port").orEmpty())
        for (id in listOf(R.id.tvFolderStatus, R.id.tvServerStatus, R.id.tvBatteryStatus, R.id.tvNotificationStatus)) {
            println(activity.findViewById<TextView>(id).text)
        }
        while (System.`in`.read() != -1) continue
        exitProcess(0)
    }
}
