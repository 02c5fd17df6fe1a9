// Stand-in for the styled-toast library that the app used, which no registry serves: a Toast whose
// view shows the message in textColor on tintColor, with the icon beside it.
package toast

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import android.widget.Toast

object StyledToast {
    @JvmStatic
    fun create(
        context: Context, message: String, icon: Drawable?, tintColor: Int, textColor: Int,
        duration: Int, withIcon: Boolean, shouldTint: Boolean
    ): Toast {
        val view = TextView(context).apply {
            text = message
            setTextColor(textColor)
            setPadding(32, 16, 32, 16)
            if (shouldTint) setBackgroundColor(tintColor)
            if (withIcon) setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        }
        return Toast(context).also {
            it.view = view
            it.duration = duration
        }
    }
}
