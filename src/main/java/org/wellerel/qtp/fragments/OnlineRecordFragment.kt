/*
 * Displays project records in a vertical RecyclerView, taking them from the fragment's arguments
 * rather than from a constructor. Create it through newInstance; the lazy list property reads the
 * arguments when the view is first built. A fragment created without that argument fails in
 * requireArguments or in the cast.
 */
package org.wellerel.qtp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.wellerel.qtp.R
import org.wellerel.qtp.entity.ProjectRecord
import org.wellerel.qtp.entity.RecordAdapter

class OnlineRecordFragment : Fragment() {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    val list by lazy { requireArguments().getSerializable("list") as List<ProjectRecord> }
    /**
     * Passed to RecordAdapter; clicks do nothing.
     */
    private val click: (position: Int) -> Unit = {}
    /**
     * Passed to RecordAdapter; long clicks do nothing and return true.
     */
    private val longclick: (position: Int) -> Boolean = { true }

    companion object {
        /**
         * The records are copied into the arguments, so a fragment rebuilt through its no-argument
         * constructor keeps them.
         */
        fun newInstance(list: List<ProjectRecord>): OnlineRecordFragment {
            val f = OnlineRecordFragment()
            f.arguments = Bundle().apply { putSerializable("list", ArrayList(list)) }
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is read here for the first time, so an arguments problem shows up at view
        // creation.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = RecordAdapter(list, this, click, longclick)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
    }
}
