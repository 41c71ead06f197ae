/*
 * Click listener for a bottom sheet button that cancels the sheet only while it is showing,
 * otherwise does nothing.
 */
package com.music.wortkhjy.cut.fragment

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class CancelDialogOnClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener{
    override fun onClick(view: View?) {
        if(dialog.isShowing){
            dialog.cancel()
        }
    }

}
