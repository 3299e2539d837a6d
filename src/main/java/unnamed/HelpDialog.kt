/*
 * Sets the help string as the message and an OK button whose empty listener leaves closing to the
 * dialog itself.
 */
package unnamed

import android.content.Context

import androidx.appcompat.app.AlertDialog

import cn.seldenix.open.count.R

/**
 * Tells how the cover-paint screen is used.
 */
class HelpDialog(context: Context) : AlertDialog(context) {

    init {
        setMessage(context.getString(R.string.cover_paint_help))
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> }
    }
}
