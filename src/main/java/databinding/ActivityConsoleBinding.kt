/*
 * Resolves the console screen's views once from an inflated layout and keeps them as fields. Every
 * lookup runs during construction, so a missing id throws at that point. The app bar's toolbar and
 * title come through AppBarBinding on the same root, and inflate creates that root with no parent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.welvilor.adbwifi.R

/**
 * The !! turns an id that is absent from the tree into an immediate NullPointerException.
 */
private fun <T : View> View.bind(id: Int): T = findViewById<T>(id)!!

/** The view binding of layout/app_bar.xml, as the Android build would generate it. */
class AppBarBinding(root: View) {
    val toolbar = root.bind<Toolbar>(R.id.toolbar)
    val titleText = root.bind<TextView>(R.id.title_text)
}

/** The view binding of layout/activity_console.xml, as the Android build would generate it. */
class ActivityConsoleBinding private constructor(val root: View) {
    val appBar = AppBarBinding(root)
    val progress = root.bind<ProgressBar>(R.id.progress)
    val outputContainer = root.bind<View>(R.id.output_container)
    val commandScroll = root.bind<ScrollView>(R.id.command_scroll)
    val outputText = root.bind<TextView>(R.id.output_text)
    val commandInput = root.bind<EditText>(R.id.command_input)
    val sendButton = root.bind<Button>(R.id.send_button)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityConsoleBinding(inflater.inflate(R.layout.activity_console, null, false))
    }
}
