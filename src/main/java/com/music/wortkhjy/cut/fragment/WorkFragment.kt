/*
 * Lists the saved works from the music directory as a two-column grid and lets the user rename or
 * delete each one. setUserVisibleHint drives everything: it builds the adapter if none exists,
 * then either loads the media list through MediaUtils or hides the loading view and shows the
 * empty image. Tapping an item opens a bottom sheet; its rename and delete entries cancel the
 * sheet and open a QMUI dialog that changes the file on disk and then updates the adapter at the
 * tapped position. updateEmptyView toggles the empty image after a load or delete, and
 * onDestroyView clears the adapter so the next view gets a fresh one.
 */
package com.music.wortkhjy.cut.fragment

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.adapter.MediaAdapter
import com.music.wortkhjy.cut.core.BaseFragment
import com.music.wortkhjy.cut.decoration.SpacingItemDecoration
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import f.b.a.j

class WorkFragment : BaseFragment() {

    /**
     * Null before the first visible call and again after onDestroyView; setUserVisibleHint checks
     * for null to decide whether to build a new adapter.
     */
    private var adapter: MediaAdapter? = null

    override fun getLayoutId(): Int = R.layout.fragment_work

    /**
     * Built on the first visibility of each view, because requireView is only valid after the view
     * exists.
     */
    private fun initAdapter() {
        adapter = MediaAdapter()
        adapter?.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(baseAdapter: BaseQuickAdapter<*, *>, clickedView: View, position: Int) {
                // A new sheet is built on every tap, and the tapped position is captured here for
                // both the rename and the delete actions.
                val dialog = BottomSheetDialog(requireContext(), R.style.CustomDialog)
                dialog.setContentView(R.layout.dialog_work)
                dialog.setDismissWithAnimation(true)
                dialog.findViewById<TextView>(R.id.tv_rename).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // Acts only while the sheet is showing, and cancels it before opening the
                        // rename dialog so the two are never stacked.
                        if(dialog.isShowing){
                            dialog.cancel()

                            val model = adapter!!.getItem(position)
                            val renameDialog = QMUIDialog.EditTextDialogBuilder(requireContext())
                            // Prefills the base name up to the first dot, or the whole name
                            // without one.
                            renameDialog.setDefaultText(model.name.substringBefore("."))
                            renameDialog.addAction("取消", DismissRenameDialogAction)
                            renameDialog.addAction("确定", object : QMUIDialogAction.ActionListener{
                                override fun onClick(dialog: QMUIDialog, which: Int) {
                                    val name = renameDialog.editText.text.toString()
                                    // An empty name keeps the dialog open with a toast; any other
                                    // text, even only spaces, goes on to the rename.
                                    if(name.isEmpty()){
                                        Toast.makeText(requireActivity(), "请输入名称", Toast.LENGTH_SHORT).show()
                                    }else{
                                        dialog.dismiss()

                                        // Keeps the original extension from the first dot onward
                                        // (none without a dot) and always moves the file into the
                                        // music directory, whatever folder it came from.
                                        val tFile = FileUtils.renameFile(model.path, App.getContext().musicDirPath + "/" + name + model.name.substring(model.name.substringBefore(".").length))
                                        // The model takes the name and absolute path of the file
                                        // that renameFile returns, so later renames and deletes
                                        // use the new location.
                                        model.name = tFile.name
                                        model.path = tFile.absolutePath
                                        // Replaces the item at the captured position so only that
                                        // cell is redrawn.
                                        adapter?.setData(position, model)
                                    }

                                }
                            })
                            renameDialog.show()
                        }
                    }
                })

                dialog.findViewById<TextView>(R.id.tv_delete).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        if(dialog.isShowing){
                            dialog.cancel()
                            val deleteDialog = QMUIDialog.MessageDialogBuilder(requireContext())
                            deleteDialog.setMessage("确定删除此作品？")
                            deleteDialog.addAction("取消", DismissDeleteDialogAction)
                            deleteDialog.addAction("确定", object : QMUIDialogAction.ActionListener{
                                override fun onClick(dialog: QMUIDialog, which: Int) {
                                    // The dialog is dismissed before the file work, so the dialog
                                    // closes even if the delete does nothing.
                                    dialog.dismiss()
                                    // The model is read at the captured position only when the
                                    // user confirms, then its file is deleted and the same object
                                    // is removed from the list.
                                    val model = adapter!!.getItem(position)
                                    FileUtils.deleteFile(model.path)
                                    adapter!!.remove(model)
                                    // Shows the empty image once the last work has been removed.
                                    updateEmptyView()
                                }

                            })
                            deleteDialog.show()

                        }
                    }
                })

                dialog.findViewById<TextView>(R.id.tv_cancel)
                    .setOnClickListener(CancelDialogOnClickListener(dialog)) // Dialog 取消
                dialog.show()
            }

        })
        // Two columns; the decoration gets the same span count plus two spacing values converted
        // from dp to pixels for this device.
        requireView().findViewById<RecyclerView>(R.id.recycler_work).layoutManager = GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.recycler_work).addItemDecoration(
                SpacingItemDecoration(
                    2,
                    QMUIDisplayHelper.dp2px(requireContext(), 25),
                    QMUIDisplayHelper.dp2px(requireContext(), 35)
                )
        )

        (requireView().findViewById<RecyclerView>(R.id.recycler_work).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        requireView().findViewById<RecyclerView>(R.id.recycler_work).adapter = adapter
    }

    private fun updateEmptyView() {
        // Without an adapter the empty image always shows; otherwise it hides only when there is
        // at least one item, for example 0 items gives VISIBLE and 3 gives GONE.
        if(adapter == null){
            requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
        }else{
            requireView().findViewById<ImageView>(R.id.iv_empty).visibility =
                if(adapter!!.itemCount > 0)View.GONE else View.VISIBLE
        }

    }

    private fun loadWorks() {
        // The loaded list arrives in onLoaded, replaces the adapter's items, hides the loading
        // view and then updates the empty image; with a null adapter the list is dropped.
        MediaUtils.loadMediaList(
                requireActivity(),
                App.getContext().musicDirPath,
                object : MediaUtils.OnLoadListener {
                    override fun onLoaded(list: ArrayList<MediaModel>) {
                        adapter?.setList(list)
                        requireView().findViewById<QMUIEmptyView>(R.id.empty_view).hide()
                        updateEmptyView()
                    }
                })
    }

    override fun initTopBar() {
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的作品")
    }

    override fun onDestroyView() {

        super.onDestroyView()
        // The adapter belongs to the destroyed list; a new view gets a new one when shown again.
        adapter = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Runs on every change to visible, so works are reloaded each time the page is shown,
        // while the adapter is built only once per view.
        if (isVisibleToUser) {
            if (adapter == null) {
                initAdapter()
            }
            // When j.d returns true for the context and MANAGE_EXTERNAL_STORAGE the works are
            // loaded; otherwise no files are listed, and the loading view is swapped for the empty
            // image.
            if (j.d(requireContext(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                loadWorks()
            } else {
                requireView().findViewById<QMUIEmptyView>(R.id.empty_view).hide()
                requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
            }
        }
    }
}
