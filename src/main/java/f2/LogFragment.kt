package f2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import appcontext.AppContextHolder
import org.lormerex.autojspro.v8.util.NativeLogger

/** Shows the app's log: every line so far, then each new line as it arrives. */
class LogFragment : Fragment() {
    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(requireContext())
        textView = text
        lines.forEach(::show)
        views.add(this)
        return ScrollView(requireContext()).apply { addView(text) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        views.remove(this)
        textView = null
    }

    private fun show(line: String) {
        textView?.append(line + "\n")
    }

    /** The Logger the app installs: it keeps every line that scripts print. */
    companion object : NativeLogger.Logger {
        private val lines = ArrayList<String>()
        private val views = ArrayList<LogFragment>()

        override fun log(s: String) = add(s)

        override fun error(s: String) = add(s)

        /** Lines are kept and shown on the main thread, so a screen never shows one twice. */
        private fun add(line: String) = AppContextHolder.post {
            lines.add(line)
            views.forEach { it.show(line) }
        }
    }
}
