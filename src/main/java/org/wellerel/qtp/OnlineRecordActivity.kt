/*
 * Shows a project's records fetched from a server, one pager page per server page, in a ViewPager2
 * of OnlineRecordFragment instances. onCreate reads the ids and session, requests pages 1 and 2,
 * and then builds the pager. Each download runs an OkHttp call off the main thread. It parses the
 * response into ProjectRecord objects and caches each record's first thumbnail as a JPEG under the
 * app's external files directory. Every change to the shared list and pages lists is posted back
 * to the main thread through a Handler, which then refreshes the adapter. Swiping to the last
 * loaded page requests the lowest page number not yet stored.
 */
package org.wellerel.qtp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.wellerel.qtp.entity.ProjectRecord
import org.wellerel.qtp.fragments.OnlineRecordFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * onCreate finishes the activity when a required extra or session is missing, before any download
 * starts, so the lateinit fields are set whenever downloadData or initView runs.
 */
class OnlineRecordActivity: AppCompatActivity() {
    /**
     * projectId and template are copied onto every parsed record, while cloudId is sent as the
     * recordProjectId query parameter.
     */
    lateinit var projectId:String
    lateinit var template:String
    lateinit var cloudId:String
    /**
     * Sent as the PHPSESSID cookie on every request.
     */
    lateinit var sessionId:String
    /**
     * Sent as the pageSize query parameter; a stored page holds whatever the response's record
     * array contains.
     */
    val pageSize = 12

    /**
     * One entry per downloaded server page, in page order whatever the order the responses arrive
     * in; the pager's item count is this list's size.
     */
    val list:MutableList<List<ProjectRecord>> = ArrayList()
    // The server page of each entry in list.
    private val pages:MutableList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_record)
        val bundle = intent.extras
        // cloudId, projectId and template are required: a missing bundle or key throws on the !!
        // and closes the activity.
        try {
            cloudId = bundle!!.getString("cloudId")!!
            projectId = bundle.getString("projectId")!!
            template = bundle.getString("template")!!
        }catch (e: Exception) {
            e.printStackTrace()
            finish()
            return
        }
        // A sessionId extra takes precedence over the stored login session.
        try {
            sessionId = bundle!!.getString("sessionId")!!
        }catch (e: Exception) {
            e.printStackTrace()
            // fall back to the session stored at login
            try {
                val sp = getSharedPreferences("account", Context.MODE_PRIVATE)
                val session = sp.getString("session", null)
                sessionId = session!!
            }catch (e:Exception){
                e.printStackTrace()
                finish()
                return
            }
        }
        // The download results reach the adapter through Handler messages on the main looper,
        // which are handled only after onCreate returns, so initView has already attached the
        // adapter by then.
        downloadData(1)
        downloadData(2)
        initView()
    }


    private fun initView() {
        val pageAdapter: FragmentStateAdapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return list.size
            }
            override fun createFragment(position: Int): Fragment {
                return OnlineRecordFragment.newInstance(list[position])
            }
            // A page's records with images join it later; its id follows its page and size, so the
            // pager makes its fragment anew with them and for a page put before it.
            override fun getItemId(position: Int): Long = pages[position] * 1000L + list[position].size
            // Lets the adapter drop fragments whose id no longer matches, e.g. after page 3 grows
            // from 3 to 4 records, id 3003 is gone and only 3004 is kept.
            override fun containsItem(itemId: Long): Boolean = list.indices.any { getItemId(it) == itemId }
        }
        val viewPager:ViewPager2 = findViewById(R.id.online_view_pager)
        viewPager.adapter = pageAdapter
        // loads the next page once the last loaded page is shown
        class PageChange(private val fragmentStateAdapter: FragmentStateAdapter):
            ViewPager2.OnPageChangeCallback(){
            /**
             * Server pages are 1-based, so with pages 1 and 2 loaded, selecting position 1 requests
             * page 3; the first page not loaded is asked for, so a failed page is asked for again.
             * Page 2 is asked for at the start, so position 0 asks for nothing.
             */
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position > 0 && position == fragmentStateAdapter.itemCount-1){
                    // Finds the lowest page number missing from pages, e.g. with pages [1, 2, 4]
                    // it requests 3.
                    downloadData(generateSequence(1) { it + 1 }.first { it !in pages })
                }
            }
        }
        val pageChange = PageChange(pageAdapter)
        val pager =findViewById<ViewPager2>(R.id.online_view_pager)
        pager.registerOnPageChangeCallback(pageChange)
        // Asks the pager's parents not to intercept its touch events.
        findViewById<ViewPager2>(R.id.online_view_pager).requestDisallowInterceptTouchEvent(true)
    }

    /**
     * Requests one server page and, on success, stores its records at that page's sorted position
     * in list.
     */
    private fun downloadData(page:Int){
        // Built on the thread calling downloadData, which is the main thread here, so the adapter
        // refresh runs on the UI thread. A message carries the change to the pages as its Runnable,
        // made here right before the refresh; the one sent on failure only refreshes.
        val handler: Handler = Handler(object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                (message.obj as? Runnable)?.run()
                val viewPager:ViewPager2 = findViewById(R.id.online_view_pager)
                // Runs even when the message carries no change, so a failure still triggers a
                // refresh.
                viewPager.adapter?.notifyDataSetChanged()
                return true
            }
        })
        // The pages' lists change only on the main thread, while the pager reads their sizes there.
        fun onMain(change: () -> Unit) = handler.sendMessage(Message().apply { obj = Runnable(change) })
        val thread: Thread = object : Thread() {
            override fun run() {
                // A new client is made for each page request.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(getString(R.string.server)+"/user/record/getRecordList?recordProjectId="+cloudId+"&currentPage="+page+"&pageSize="+pageSize)
                    .header("cookie", "PHPSESSID=$sessionId")
                    .post(FormBody.Builder().build())
                    .build()
                val call = client.newCall(request)
                // enqueue returns at once and runs the callbacks on OkHttp's threads, so this
                // thread only builds and submits the request.
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // The page is not added to pages, so it stays the lowest missing page for
                        // the next request.
                        handler.sendMessage(Message())
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val responseText = response.body?.string()
                            val jsonObject = if (responseText != null) JSONObject(responseText) else null
                            // Expects status "success" and a data array whose first element is the
                            // list of entries, each a two-element array of the record object and
                            // its image array.
                            if (jsonObject != null && jsonObject.getString("status") == "success"){
                                val dataArray = jsonObject.getJSONArray("data")
                                val recordArray = dataArray.get(0) as JSONArray
                                val pageRecords = ArrayList<ProjectRecord>()
                                for (i in 0 until recordArray.length()) {
                                    // Each entry is parsed again from its string form before its
                                    // two parts are read.
                                    val entry = JSONArray(recordArray.get(i).toString())

                                    val recordJson:JSONObject = entry.get(0) as JSONObject
                                    val record = ProjectRecord(recordJson)
                                    record.template = template
                                    record.recordProject = projectId

                                    val images:JSONArray = entry.get(1) as JSONArray
                                    // Records without images are queued in loop order before the
                                    // page itself is inserted. Records with images are added
                                    // later, in the order their thumbnails finish, so within a
                                    // page they follow the imageless ones.
                                    if (images.length()>0){
                                        val firstImage = images.get(0) as JSONObject
                                        val thumbnail = firstImage.getString("thumbnail")
                                        // cache the first thumbnail locally as the record's cover image
                                        Glide.with(this@OnlineRecordActivity).load(getString(R.string.server)+thumbnail)
                                            .into(object : CustomTarget<Drawable>() {
                                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                                    // Compressing and writing the bitmap runs on its own
                                                    // thread rather than on Glide's callback thread.
                                                    Thread(object : Runnable {
                                                        override fun run() {
                                                            val bm: Bitmap = (resource as BitmapDrawable).bitmap
                                                            try {
                                                                val basePath: String? =
                                                                    this@OnlineRecordActivity.getExternalFilesDir(null)
                                                                        ?.absolutePath
                                                                val path: String = basePath + thumbnail
                                                                val file: File = File(path)
                                                                val baseCanonical: String = File(basePath.toString()).canonicalPath
                                                                // The canonical path must stay under the files
                                                                // directory, e.g. a thumbnail of "/../x.jpg"
                                                                // resolves outside it and throws, so the record is
                                                                // added without a cover.
                                                                if (!file.canonicalPath.startsWith(baseCanonical + File.separator)) {
                                                                    throw IOException("Thumbnail path outside of files directory: $thumbnail")
                                                                }
                                                                // Missing parent directories are created before the
                                                                // file.
                                                                if (!file.exists()) {
                                                                    file.parentFile?.mkdirs()
                                                                    file.createNewFile()
                                                                }
                                                                FileOutputStream(path).use {
                                                                    // Writes a JPEG at quality 100, overwriting any
                                                                    // earlier copy of this thumbnail.
                                                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                                                }
                                                                // coverImg and imgCount are set only after the file
                                                                // is written; on any failure the record keeps its
                                                                // values from the ProjectRecord constructor.
                                                                record.coverImg = path
                                                                record.imgCount = images.length()
                                                                Log.i("TAG", "onResourceReady: "+i)
                                                                onMain { pageRecords.add(record) }
                                                            } catch (e: Exception) {
                                                                e.printStackTrace()
                                                                // shown without its cover
                                                                onMain { pageRecords.add(record) }
                                                            }
                                                        }
                                                    }).start()
                                                }

                                                // A thumbnail that cannot be loaded leaves the
                                                // record without its cover, still on its page.
                                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                                    onMain { pageRecords.add(record) }
                                                }

                                                // Nothing is done here because the bitmap is used
                                                // only inside onResourceReady.
                                                override fun onLoadCleared(placeholder: Drawable?) {
                                                }
                                            })
                                    }else{
                                        onMain { pageRecords.add(record) }
                                    }
                                }

                                // A page asked for twice is kept once, at its place by page number.
                                onMain {
                                    if (page !in pages) {
                                        // The insertion index is the count of stored pages
                                        // numbered lower, e.g. with pages [1, 3], page 2 lands at
                                        // index 1, giving [1, 2, 3].
                                        val at = pages.count { it < page }
                                        pages.add(at, page)
                                        this@OnlineRecordActivity.list.add(at, pageRecords)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // A malformed or failed response sends no message, so nothing is
                            // stored and the pager is not refreshed.
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
                })
            }
        }
        thread.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            // The toolbar's home button closes the activity; other items go to the default
            // handling.
            android.R.id.home ->{
                finish()
                true
            }else -> super.onOptionsItemSelected(item)
        }
    }
}
