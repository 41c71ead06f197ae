package com.music.wortkhjy.cut.fragment

import android.view.View
import com.google.android.material.bottomsheet.a

/**
 * Closes the given bottom sheet only if it is still open, so repeated taps are harmless.
 */
class CancelDialogOnClickListener(private val dialog: a) : View.OnClickListener{
    override fun onClick(view: View?) {
        if(dialog.isShowing){
            dialog.cancel()
        }
    }

}
