/*
 * Shared QMUI action listener for the rename dialog's cancel button that only dismisses the
 * dialog.
 */
package com.music.wortkhjy.cut.fragment

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

object DismissRenameDialogAction : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
    }
}
