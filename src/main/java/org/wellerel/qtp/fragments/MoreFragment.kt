/*
 * Shows a fixed menu list in which each row opens an activity: the first row is sign-in or
 * profile, depending on whether an account name is stored, and settings, about and report rows
 * follow. The fragment owns the items list and hands that same list object to its adapter, so
 * changeAccountStatus can replace row 0 and refresh only that row. A session id returned in an OK
 * result with request code 0 is stored in the StartViewModel shared across the host activity.
 */
package org.wellerel.qtp.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.wellerel.qtp.AboutActivity
import org.wellerel.qtp.LoginActivity
import org.wellerel.qtp.MessageActivity
import org.wellerel.qtp.ProfileActivity
import org.wellerel.qtp.R
import org.wellerel.qtp.SettingsActivity

class MoreFragment : Fragment() {

    /**
     * Index 0 must stay the sign-in or profile entry, because changeAccountStatus overwrites that
     * slot without checking its contents.
     */
    val items = mutableListOf<MoreItem>()
    /**
     * Fetched from the host activity, so every fragment of that activity that asks for
     * StartViewModel gets this same instance; it is assigned in onViewCreated, so onActivityResult
     * running before then would throw.
     */
    lateinit var viewModel: StartViewModel


    /**
     * Drawable and string resource ids for the row, plus the intent that the row's click starts.
     */
    class MoreItem(val imageId: Int, val stringId: Int, val intent: Intent)
    class MoreAdapter(val dataSet: List<MoreItem>, val context: Activity) :
            RecyclerView.Adapter<MoreAdapter.ViewHolder>() {

        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val moreText: TextView = v.findViewById(R.id.more_text)
            val moreImage: ImageView = v.findViewById(R.id.more_image)
        }

        //set special layout
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_more, viewGroup, false))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            viewHolder.moreImage.setImageDrawable(context.getDrawable(dataSet[position].imageId))
            viewHolder.moreText.setText(dataSet[position].stringId)
            // The listener reads dataSet at click time, so once changeAccountStatus replaces index
            // 0 and row 0 is rebound, a click starts the new intent.
            viewHolder.itemView.setOnClickListener {
                // Started through the activity with request code 0, the same code that
                // onActivityResult checks.
                context.startActivityForResult(dataSet[position].intent, 0)
            }
        }

        override fun getItemCount() = dataSet.size
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(StartViewModel::class.java)

        // The list outlives the view, so a view made again fills it afresh.
        items.clear()
        //when activity created, check if have login
        if (activity?.getSharedPreferences("account", Context.MODE_PRIVATE)?.getString("name", null) == null) {
            // No "name" in the "account" preferences counts as signed out, so row 0 becomes the
            // sign-in entry.
            items.add(MoreItem(R.drawable.ic_person_login, R.string.action_sign_in, Intent(activity, LoginActivity::class.java)))
        } else {
            items.add(MoreItem(R.drawable.ic_face, R.string.drawer_profile, Intent(activity, ProfileActivity::class.java)))
        }
        items.add(MoreItem(R.drawable.ic_drawer_settings, R.string.settings, Intent(activity, SettingsActivity::class.java)))
        items.add(MoreItem(R.drawable.ic_drawer_about, R.string.about, Intent(activity, AboutActivity::class.java)))
        items.add(MoreItem(R.drawable.ic_cloud_upload, R.string.results_report, Intent(activity, MessageActivity::class.java)))
        // The adapter holds the items list itself, not a copy, so later writes to items appear
        // once the adapter is notified.
        requireView().findViewById<RecyclerView>(R.id.more_recycler).adapter = MoreAdapter(items, requireActivity())
        requireView().findViewById<RecyclerView>(R.id.more_recycler).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.more_recycler).layoutManager = LinearLayoutManager(activity)

    }

    /**
     * Needs the view to exist, because requireView throws otherwise, and needs items filled by
     * onViewCreated; logged true puts the profile entry in row 0, false puts sign-in there, and
     * only row 0 is redrawn.
     */
    fun changeAccountStatus(logged: Boolean) {
        if (logged) {
            items[0] = MoreItem(R.drawable.ic_face, R.string.drawer_profile, Intent(activity, ProfileActivity::class.java))
        } else {
            items[0] = MoreItem(R.drawable.ic_person_login, R.string.action_sign_in, Intent(activity, LoginActivity::class.java))
        }
        requireView().findViewById<RecyclerView>(R.id.more_recycler).adapter?.notifyItemChanged(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with RESULT_OK updates the session; if the data or its "session"
        // extra is missing, the cast to String throws.
        if(requestCode==0 && resultCode==Activity.RESULT_OK){
            val bundle = data?.extras
            viewModel.sessionId=(bundle?.get("session")) as String
        }

    }
}
