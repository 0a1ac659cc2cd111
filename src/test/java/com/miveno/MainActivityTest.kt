package com.miveno

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstLaunchShowsNoFolderStoppedServerAndDefaultPortThenTheSavedPort() {
        val activity = launch()
        assertEquals("Root Folder: (None selected - please choose a folder)", activity.text(R.id.tvFolderStatus))
        assertEquals("Server: Stopped", activity.text(R.id.tvServerStatus))
        assertEquals("8765", activity.text(R.id.etServerPort))

        RuntimeEnvironment.getApplication().getSharedPreferences("MiveNoPrefs", Context.MODE_PRIVATE)
            .edit().putInt("saved_server_port", 9123).commit()
        assertEquals("9123", launch().findViewById<EditText>(R.id.etServerPort).text.toString())
    }
}
