package com.music.wortkhjy.cut.fragment

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Shared cancel action for the delete prompt; closing it deletes nothing.
 */
object DismissDeleteDialogAction : c.b{
    override fun a(dialog: b, which: Int) {
        dialog.dismiss()
    }
}
