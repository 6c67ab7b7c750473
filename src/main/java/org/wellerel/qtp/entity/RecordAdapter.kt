/*
 * Fills item_project_record_list rows in a RecyclerView from a list of ProjectRecord objects.
 * onCreateViewHolder inflates a row, and ViewHolder looks up its views once. onBindViewHolder then
 * copies one record into those views: image count, code, grid, a time, a species label parsed from
 * the species JSON string, and the cover image loaded by Glide. The click and long-click lambdas
 * receive the row's position, so the caller looks the record up in its own list.
 */
package org.wellerel.qtp.entity

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import org.json.JSONException
import org.json.JSONObject
import org.wellerel.qtp.R

/**
 * project record 适配器
 */
@Suppress("PrivatePropertyName")
internal class RecordAdapter(
    private val dataSet: List<ProjectRecord>,
    private val fragment: Fragment,
    private val clickListener: (Int) -> Unit,
    private val longClickListener: (Int) -> Boolean
) : RecyclerView.Adapter<RecordAdapter.ViewHolder>() {
    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    internal class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imgCountTextView = v.findViewById<View>(R.id.img_count_text) as TextView
        val codeTextView = v.findViewById<View>(R.id.code_text) as TextView
        val speciesTextView = v.findViewById<View>(R.id.species_text) as TextView
        val gridTextView = v.findViewById<View>(R.id.grid_text) as TextView
        val projectImage = v.findViewById<View>(R.id.project_img) as ImageView
        val time = v.findViewById<View>(R.id.collect_date) as TextView
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_project_record_list, viewGroup, false)
        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.imgCountTextView.text = dataSet[position].imgCount.toString()
        viewHolder.imgCountTextView.visibility = View.VISIBLE
        // A null codePrefix is formatted as the text null, so a null prefix with index 3 shows
        // "null 3"; codeIndex is an Int and cannot be null.
        viewHolder.codeTextView.text =
            String.format("%s %s", dataSet[position].codePrefix, dataSet[position].codeIndex)
        viewHolder.gridTextView.text = dataSet[position].grid
        // observeTime wins over createTime; when both are null, the time text is left as it was.
        if (dataSet[position].observeTime != null) {
            viewHolder.time.text = dataSet[position].observeTime
        } else if (dataSet[position].createTime != null) {
            viewHolder.time.text = dataSet[position].createTime
        }
        val species = dataSet[position].species
        // A null or empty species means no identification, so the not_identified string is shown
        // without any parsing.
        if (species != null && species != "") {
            try {
                val speciesJson = JSONObject(species)
                if (speciesJson.has("latin")) {
                    var speciesString = speciesJson.getString("latin")
                    // The common name is appended only when it is present and non-empty: latin
                    // "Quercus robur" with name "oak" gives "Quercus robur (oak)", and with name
                    // "" gives just "Quercus robur".
                    if(speciesJson.has("name") && speciesJson.getString("name") != "") {
                        speciesString = speciesString + " (" + speciesJson.getString("name") + ")"
                    }
                    viewHolder.speciesTextView.text = speciesString
                } else {
                    viewHolder.speciesTextView.text = fragment.getString(R.string.not_identified)
                }
            } catch (e: JSONException) {
                viewHolder.speciesTextView.text = fragment.getString(R.string.not_identified)
            }
        } else {
            viewHolder.speciesTextView.text = fragment.getString(R.string.not_identified)
        }
        viewHolder.projectImage.scaleType = ImageView.ScaleType.CENTER_CROP
        // Glide.with(fragment) ties the load to the fragment's lifecycle, so the load stops when
        // the fragment is destroyed.
        Glide.with(fragment).asBitmap().load(dataSet[position].coverImg).into(viewHolder.projectImage)
        viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Passes the position captured at bind time; the returned Boolean tells Android
                // whether the long click was consumed.
                return longClickListener(position)
            }

        })
        viewHolder.itemView.setOnClickListener { clickListener(position) }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return dataSet.size
    }
}
