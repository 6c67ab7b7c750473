package org.wellerel.qtp.entity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.entity.LocalMedia
import org.wellerel.qtp.R

/**
 * project detail image 适配器
 */
internal open class ImageAdapter(
    val dataSet: List<LocalMedia>,
    val context: Context,
    val clickListener: (Int) -> Unit,
    val longClickListener: (Int) -> Boolean
) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {
    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    internal class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Every view must exist in item_childgrid_item with these ids; the casts throw if a view
         * is missing or is not an ImageView.
         */
        val projectImage = v.findViewById<View>(R.id.project_img) as ImageView
        val selectImage = v.findViewById<View>(R.id.photo_select) as ImageView
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_childgrid_item, viewGroup, false)
        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Set on every bind, so a recycled row always shows a cropped image.
        viewHolder.projectImage.scaleType = ImageView.ScaleType.CENTER_CROP
        // The path comes from LocalMedia, which ProjectImage fills in whenever its image field is
        // set.
        Glide.with(context).asBitmap().load(dataSet[position].path).into(viewHolder.projectImage)
        // Both listeners get the position as it was at bind time, so the list must be rebound
        // after dataSet changes.
        viewHolder.itemView.setOnLongClickListener { return@setOnLongClickListener longClickListener(position) }
        viewHolder.itemView.setOnClickListener { clickListener(position) }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = dataSet.size
}
