/*
 * Shows a project's images as a four-column grid or its records as a list, both taken from a
 * ProjectViewModel shared with the host activity. Each data update builds a new adapter. A tap on
 * an image opens a full-screen preview, while taps and long presses on a record are passed on by
 * writing the position into the view model's editRecord or deleteRecord. For the record list, the
 * scroll position is saved when an edit starts and restored after the next records update.
 */
package org.wellerel.qtp.fragments

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.style.PictureParameterStyle
import org.wellerel.qtp.R
import org.wellerel.qtp.entity.ImageAdapter
import org.wellerel.qtp.entity.ProjectImage
import org.wellerel.qtp.entity.RecordAdapter
import org.wellerel.qtp.tool.GlideEngine

class ImageRecordFragment : Fragment() {

    /**
     * true shows the image grid and false shows the record list. It is kept in the arguments, so a
     * fragment recreated by the system shows the same one.
     */
    var showImages: Boolean
        get() = arguments?.getBoolean("bool", true) ?: true
        set(value) { arguments = Bundle().apply { putBoolean("bool", value) } }

    companion object {
        /**
         * This overload sets the arguments, while the no-argument overload leaves them unset, so
         * the getter falls back to true and the image grid is shown.
         */
        fun newInstance(showImages: Boolean): ImageRecordFragment {
            val fragment = ImageRecordFragment()
            fragment.showImages = showImages
            return fragment
        }
        fun newInstance() = ImageRecordFragment()
    }

    lateinit var viewModel: ProjectViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_record_image, container, false)
        return view
    }

    /**
     * Opens the picture library's external preview at the tapped position over the whole image
     * list, with the delete button hidden; the cast requires the images to hold LocalMedia items.
     */
    private val clickImage:(Int) -> Unit = {
        val selectorStyle = PictureParameterStyle()
        selectorStyle.pictureExternalPreviewGonePreviewDelete = true
        PictureSelector.create(activity)
            .themeStyle(R.style.LuckSiegeStyle)
            .isNotPreviewDownload(true)
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .setPictureStyle(selectorStyle)
            .imageEngine(GlideEngine.createGlideEngine())
            .openExternalPreview(it, viewModel.images.value as MutableList<LocalMedia>?)
    }

    private val longclickImage:(Int) -> Boolean = {
        false
    }

    private val click:(Int) -> Unit = {
        viewModel.editRecord.value = it
    }

    /**
     * Requests deletion through the view model and returns true to mark the long press as handled.
     */
    private val longclick:(Int) -> Boolean = {
        viewModel.deleteRecord.value = it
        true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var recyclerViewState: Parcelable? = null
        // The view model is scoped to the activity, so it is shared with the activity's other
        // screens; with no activity attached, this throws.
        viewModel = activity?.let { ViewModelProvider(it) }?.get(ProjectViewModel::class.java)
            ?: throw Exception("Invalid Activity")
        if (showImages) {
            viewModel.images.observe(this.viewLifecycleOwner, {
                //设置数据源
                if (it != null) {
                    this.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = ImageAdapter(it, requireContext(), clickImage, longclickImage)
                }
            })
            // Sets the current images at once rather than waiting for the observer; if images is
            // still null, the adapter stays null until an update arrives.
            this.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = viewModel.images.value?.let {
                ImageAdapter(it, requireContext(), clickImage, longclickImage)
            }
            // 设置布局管理器
            this.requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(activity as Context, 4)
        } else {
            viewModel.records.observe(this.viewLifecycleOwner, {
                //设置数据源
                if (it != null) {
                    this.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = RecordAdapter(it, this, click, longclick)

                }
                // Restores the position after the new adapter is set, so the list returns to where
                // editing began. It is restored once, after the update that follows the edit.
                if (recyclerViewState!=null) {
                    this.requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager?.onRestoreInstanceState(recyclerViewState)
                    recyclerViewState = null
                }
            })
            this.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = viewModel.records.value?.let {
                RecordAdapter(it, this, click, longclick)
            }
            // 设置布局管理器
            this.requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity as Context)
            // 编辑前保存列表滚动位置, 数据刷新后恢复
            viewModel.editRecord.observe(this.viewLifecycleOwner, {
                // Runs on each editRecord change, including any value already set when observing
                // starts. The cast relies on the list layout manager set above, and the state is
                // kept in the local recyclerViewState that both observers capture.
                recyclerViewState = (this.requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager).onSaveInstanceState()
            })
        }
    }
}
