/*
 * Shows one project stored in the local SQLite database as two tabs, records first and
 * project-level images second, and lets the user add, edit, delete, clear or upload its data.
 * onCreate loads the project row and the records and images into the LiveData lists of
 * ProjectViewModel, and the tab titles watch those lists so their counts follow every change.
 * Child screens are opened for a result, and onActivityResult reloads the matching list. The
 * inThis flag is shared between those launches and the broadcast receiver, so image-delete
 * broadcasts only change the list while this screen is in front.
 */
package org.wellerel.qtp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.luck.picture.lib.broadcast.BroadcastManager
import com.luck.picture.lib.style.PictureParameterStyle
import org.wellerel.qtp.entity.MyFragmentStatePagerAdapter
import org.wellerel.qtp.entity.ProjectImage
import org.wellerel.qtp.entity.ProjectRecord
import org.wellerel.qtp.fragments.ImageRecordFragment
import org.wellerel.qtp.fragments.ProjectViewModel
import org.wellerel.qtp.fragments.UploadFragment
import org.wellerel.qtp.fragments.UploadViewModel
import org.wellerel.qtp.tool.ImageCompress
import org.wellerel.qtp.tool.SQLiteInit

class ProjectActivity : AppCompatActivity() {
    /**
     * Project key used in every query. It is taken from the launch intent in onCreate, kept across
     * state saves, and replaced by the id returned from AddImgActivity.
     */
    var id:String? =null
    private var name:String? = null
    private var remark:String?=null
    var template:String?=null
    private var type:String?=null
    private var creator:String?=null
    private var creatorName:String?=null
    private lateinit var viewModel: ProjectViewModel

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to choose which list to
     * reload.
     */
    private val ADD_IMG = 1
    private val ADD_RECORD = 2
    private val EDIT_PROJECT = 3
    private val EDIT_RECORD = 4
    /**
     * False while a child screen started from here is open. It is set back to true on the first
     * onActivityResult, and only then does the receiver apply delete broadcasts.
     */
    private var inThis = true

    private var department:String?=null
    private var createTime:String?=null
    private var coverImg:String?=null
    var cloudId:String?=null
    var sessionId:String?=null
    private var isPublic:Boolean = false
    private var userId:String?=null

    /**
     * Set when the project itself was edited or deleted. onBackPressed reports it to the caller as
     * the "changed" extra.
     */
    private var projectChanged = false

    private lateinit var mPictureParameterStyle: PictureParameterStyle

    /**
     * Shared handle from SQLiteInit, filled by openDb. If it is still null, the db?. calls below
     * do nothing.
     */
    private var db: SQLiteDatabase? = null

    /**
     * Handles the picture preview's delete-button broadcast by removing that image's row and
     * dropping it from the image list.
     */
    private val br: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Broadcasts that arrive while a child screen is open are ignored, so deletions made
            // there never shift this screen's list.
            if (inThis&&action != null) {
                when (action) {
                    "com.luck.picture.lib.action.delete_preview_position" -> {
                        // PictureSelector 外部预览删除按钮回调
                        val bundle = intent.extras!!
                        val position = bundle.getInt("position")
                        // The position is an index into the current image list. With 3 images,
                        // positions 0 to 2 delete and position 3 is ignored.
                        if (position < viewModel.images.value!!.size) {
                            // The row is deleted by the item's own string id, not LocalMedia's numeric id.
                            db!!.delete(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), "id=?",
                                arrayOf(viewModel.images.value?.get(position)?.id))
                            // Assigning a new list, rather than changing the old one, makes the
                            // images observer rename the image tab with the new count.
                            viewModel.images.value = viewModel.images.value?.minus(viewModel.images.value!![position])
                        }
                    }
                }
            }
        }
    }

    /**
     * The view model and data are loaded before setContentView. The observers only run once the
     * activity is started, by which time the tabs they rename exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Takes the project id from the launch intent when none is set yet.
        if (id=="" ||id==null){
            id =  intent.getStringExtra("id")
        }

        // Account id and session token come from the "account" preferences and default to an empty
        // string when absent. Both are passed on for online viewing and upload.
        val pref:SharedPreferences? =
            getSharedPreferences("account", Context.MODE_PRIVATE)
        userId = pref?.getString("id","")
        sessionId = pref?.getString("session","")

        // Must run first, because setData, loadImgs and loadRecord all write to the lateinit
        // viewModel.
        setViewModel()
        setData()
        loadImgs()
        loadRecord()
        setContentView(R.layout.activity_project)
        setSupportActionBar(findViewById(R.id.toolbar))
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        window.run {
            addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
        initView()

        // Opens on the records tab, page 0.
        val mViewPager = findViewById<ViewPager>(R.id.view_pager)
        mViewPager!!.currentItem = 0
        // Shows a toast if the cover bitmap cannot be built, for example when coverImg is null or
        // unreadable. Only a NullPointerException is caught here.
        try{
            findViewById<CollapsingToolbarLayout>(R.id.collapsing).background = BitmapDrawable(resources, ImageCompress.getImageBitmap(coverImg))
        }catch (ex:java.lang.NullPointerException){
            Toast.makeText(this,"未能读取封面图片",Toast.LENGTH_SHORT).show()
        }
        mPictureParameterStyle = PictureParameterStyle()
        mPictureParameterStyle.pictureExternalPreviewGonePreviewDelete = true
        initPictureSelector()
        // The button adds to whichever tab is showing (see add).
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener({ add() })
    }

    /**
     * Creates the activity-scoped ProjectViewModel and connects its lists and event LiveData to
     * the tabs, the record editor and the delete dialog.
     */
    private fun setViewModel(){
        viewModel =
            ViewModelProvider(this).get(ProjectViewModel::class.java)

        // Starts both lists empty so the value!! and size uses below never see null.
        viewModel.images.value = ArrayList()
        viewModel.records.value = ArrayList()
        // Tab 1 is the images tab and shows its count. Three images give the tab text plus "-3".
        viewModel.images.observe(this, Observer {
            findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.text = getString(R.string.tab_text_image)+"-"+it.size.toString()
        })

        viewModel.records.observe(this, Observer {
            findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.text = getString(R.string.tab_text_record)+"-"+it.size.toString()
        })

        // The fragments post the index of the record to edit. The record's id is sent to
        // AddRecordActivity, and EDIT_RECORD makes onActivityResult reload the records.
        viewModel.editRecord.observe(this, Observer {
            val record = viewModel.records.value?.get(it)
            if (record!=null){
                val intent = Intent(this, AddRecordActivity::class.java)
                intent.putExtra("projectId", id)
                intent .putExtra("record", record.id)
                intent.putExtra("creatorName",creatorName)
                intent.putExtra("creator",creator)
                intent.putExtra("template",template)
                intent.putExtra("type",type)
                inThis = false
                startActivityForResult(intent, EDIT_RECORD)
            }
        })

        // The fragments post the index of the record to delete. A confirm dialog then deletes the
        // record row and its image rows.
        viewModel.deleteRecord.observe(this, object: Observer<Int>{
            override fun onChanged(index: Int) {
                Log.i("RecordFragment", "P:" + index)
                val record  = viewModel.records.value?.get(index)

                if (record!=null){
                    val dialog = AlertDialog.Builder(this@ProjectActivity,R.style.AlertDialogTheme)
                        .setIcon(null)
                        .setMessage("你确实要删除记录（" + record.codePrefix + record.codeIndex + "）吗？")
                        .setTitle("删除记录")
                        .setPositiveButton("确定", null)
                        .setNegativeButton("取消", null)
                        .create()
                    dialog.show()
                    // The positive button's listener is set after show(), because getButton only
                    // returns the button then. Replacing the listener also stops the dialog from
                    // closing by itself, so it stays open when the delete fails.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View) {
                            if (db != null){
                                // rows counts the record rows removed. Only the record table's
                                // result decides success.
                                val rows = db!!.delete(
                                    getString(R.string.RECORD_TABLE_NAME),
                                    "id=?",
                                    arrayOf(record.id)
                                )
                                // Also removes the images attached to this record, matched by the
                                // record column.
                                db!!.delete(
                                    getString(R.string.RECORD_IMAGE_TABLE_NAME),
                                    "record=?",
                                    arrayOf(record.id)
                                )
                                // The list entry is removed only if a row was actually deleted.
                                // Otherwise the dialog stays open and a failure toast is shown.
                                if (rows>0){
                                    viewModel.records.value = viewModel.records.value?.minus(viewModel.records.value!![index])
                                    dialog.dismiss()
                                }else{
                                    Toast.makeText(
                                        this@ProjectActivity,
                                        "删除失败！",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }

                        }
                    })
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View) {
                            dialog.dismiss()
                        }
                    })
                }
            }

        })

    }

    /**
     * Reuses the database that SQLiteInit holds and fetches it only while db is still null.
     */
    private fun openDb(){
        if (db==null)db = SQLiteInit.db
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("id",id)
        super.onSaveInstanceState(outState)
    }

    /**
     * This runs after onCreate, so the restored id is used by later reloads and menu actions
     * rather than by the first load.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        id = savedInstanceState.getString("id")
        super.onRestoreInstanceState(savedInstanceState)
    }


    /**
     * Reads the project row for id into the fields used for titles, child intents and upload. If
     * several rows matched, the last one's values would remain.
     */
    private fun setData(){
        openDb()
        val cursor =
            db?.query(getString(R.string.RECORD_PROJECT_TABLE_NAME), null, "id = ?", arrayOf(id), null, null, null)
        if (cursor != null) {
            while (cursor.moveToNext()){
                creator = cursor.getString(cursor.getColumnIndex("creator"))
                template = cursor.getString(cursor.getColumnIndex("template"))
                creatorName = cursor.getString(cursor.getColumnIndex("creatorName"))
                type = cursor.getString(cursor.getColumnIndex("type"))
                cloudId = cursor.getString(cursor.getColumnIndex("cloudId"))

                name = cursor.getString(cursor.getColumnIndex("name"))
                department = cursor.getString(cursor.getColumnIndex("department"))
                createTime = cursor.getString(cursor.getColumnIndex("createTime"))
                remark = cursor.getString(cursor.getColumnIndex("remark"))
                coverImg = cursor.getString(cursor.getColumnIndex("coverImg"))
                setTitle(name)
            }
            // isPublic is only ever set to true here, when type is the public-project label.
            if (type!=null&&type=="公共项目") isPublic = true
            cursor.close()
        }
    }

    /**
     * Loads the project-level images, meaning those whose record column is the empty string,
     * newest createTime first and then newest observeTime.
     */
    private fun loadImgs(){
        openDb()
        // The list is cleared first so a reload replaces the old contents instead of adding to
        // them.
        viewModel.images.value = listOf()
        val cursor =
            db?.query(getString(R.string.RECORD_IMAGE_TABLE_NAME), null, "recordProject=? and record=''", arrayOf(id), null, null, "datetime(createTime) desc,datetime(observeTime) desc")
        if (cursor != null) {
            while (cursor.moveToNext()){
                val image = ProjectImage()
                image.image = cursor.getString(cursor.getColumnIndex("image"))
                image.lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                image.lon = cursor.getDouble(cursor.getColumnIndex("lon"))
                image.ele = cursor.getDouble(cursor.getColumnIndex("ele"))
                image.id = cursor.getString(cursor.getColumnIndex("id"))
                image.species = cursor.getString(cursor.getColumnIndex("species"))
                // Each row assigns a new, longer list, so three rows produce lists of size 1, 2
                // and 3 in turn.
                viewModel.images.value = viewModel.images.value?.plus(image)
            }
            cursor.close()
        }
    }

    /**
     * Rebuilds the record list for this project in the same newest-first order as the images, and
     * adds each record's image count and cover.
     */
    private fun loadRecord(){
        openDb()
        viewModel.records.value = listOf()
        val cursor =
            db?.query(getString(R.string.RECORD_TABLE_NAME), null, "recordProject=?", arrayOf(id), null, null, "datetime(createTime) desc,datetime(observeTime) desc")
        if (cursor != null) {
            while (cursor.moveToNext()){
                val record = ProjectRecord()
                record.id = cursor.getString(cursor.getColumnIndex("id"))
                record.cloudId = cursor.getString(cursor.getColumnIndex("cloudId"))
                // A separate query per record looks up the images attached to it by record id.
                val imgcursor = db?.query(
                    resources.getString(R.string.RECORD_IMAGE_TABLE_NAME),
                    null,
                    "record=?",
                    arrayOf(record.id),
                    null,
                    null,
                    null
                )
                if (imgcursor!=null){
                    // Counts every image row of the record. The cover is the first row the query
                    // returns, since it has no ORDER BY.
                    record.imgCount = imgcursor.count
                    if (imgcursor.moveToFirst()){
                        record.coverImg = imgcursor.getString(imgcursor.getColumnIndex("image"))
                    }
                    imgcursor.close()
                }
                record.lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                record.lon = cursor.getDouble(cursor.getColumnIndex("lon"))
                record.ele = cursor.getDouble(cursor.getColumnIndex("ele"))
                record.species = cursor.getString(cursor.getColumnIndex("species"))
                record.codePrefix = cursor.getString(cursor.getColumnIndex("codePrefix"))
                // codePrefix and codeIndex together form the record code shown in the delete
                // dialog, such as prefix "A" with index 12 giving "A12".
                record.codeIndex = cursor.getInt(cursor.getColumnIndex("codeIndex"))
                record.grid = cursor.getString(cursor.getColumnIndex("grid"))
                record.createTime = cursor.getString(cursor.getColumnIndex("createTime"))
                record.observeTime = cursor.getString(cursor.getColumnIndex("observeTime"))
                viewModel.records.value = viewModel.records.value?.plus(record)
            }
            cursor.close()
        }
    }

    /**
     * Registers br with the picture library's BroadcastManager. onDestroy unregisters it from the
     * same manager.
     */
    private fun initPictureSelector(){
        mPictureParameterStyle =
            PictureParameterStyle()
        mPictureParameterStyle.pictureExternalPreviewGonePreviewDelete = true
        //注册broadcast进行监听
        BroadcastManager.getInstance(this).registerReceiver(
            br,
            "com.luck.picture.lib.action.delete_preview_position"
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastManager.getInstance(this).unregisterReceiver(br)
    }

    /**
     * Page 1 (images) opens AddImgActivity and page 0 (records) opens AddRecordActivity, each
     * passing the project fields the child screen needs. Both launches set inThis to false until a
     * result arrives.
     */
    fun add(){

        if (findViewById<ViewPager>(R.id.view_pager).currentItem==1) {
            val intent = Intent(
                this,
                AddImgActivity::class.java
            )
            intent.putExtra("projectId",id)
            intent.putExtra("remark", remark)
            intent.putExtra("name",name)
            intent.putExtra("creatorName", creatorName)
            intent .putExtra("creator", creator)
            intent.putExtra("template",template)
            intent.putExtra("type",type)
            inThis = false
            startActivityForResult(intent, ADD_IMG)
        }else if (findViewById<ViewPager>(R.id.view_pager).currentItem==0) {
            val intent = Intent(
                this,
                AddRecordActivity::class.java
            )
            intent.putExtra("projectId", id)
            intent.putExtra("name",name)
            intent.putExtra("creatorName", creatorName)
            intent .putExtra("creator", creator)
            intent.putExtra("template",template)
            intent.putExtra("type",type)
            inThis = false
            startActivityForResult(intent, ADD_RECORD)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_project_activity, menu)
        return true
    }


    /**
     * Handles the toolbar actions. Each handled item returns true, and any other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Calls finish directly, so onBackPressed and its "changed" result are not used on
            // this path.
            android.R.id.home -> {
                finish()
                return true
            }
            // After confirmation, deletes the project row and every image and record row carrying
            // its id, all only in the local database.
            R.id.action_delete -> {
                var mDialog = AlertDialog.Builder(this,R.style.AlertDialogTheme)
                    .setIcon(null)
                    .setTitle("删除项目")
                    .setMessage("该操作将删除项目【" + name + "】并清除其本地数据(云端数据不受影响)，是否继续操作？")
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            openDb()
                            db?.delete(getString(R.string.RECORD_PROJECT_TABLE_NAME),"id=?",arrayOf(id))
                            db?.delete(
                                getString(R.string.RECORD_IMAGE_TABLE_NAME),
                                "recordProject=?",
                                arrayOf(id)
                            )
                            db?.delete(
                                getString(R.string.RECORD_TABLE_NAME),
                                "recordProject=?",
                                arrayOf(id)
                            )
                            // Marking the change before onBackPressed lets the caller see
                            // "changed" = "true".
                            projectChanged = true
                            onBackPressed()
                        }
                    })
                    .setNegativeButton(
                        "取消",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                            }
                        }).create()
                mDialog.show()
                return true
            }
            R.id.action_online_record->{
                // An upload from this screen may have given the project its cloudId since onCreate.
                setData()
                startActivity(Intent(this, OnlineRecordActivity::class.java).putExtra("cloudId", cloudId)
                    .putExtra("projectId", id).putExtra("template", template).putExtra("sessionId", sessionId))
                return true
            }
            // Opens the project editor for this id. onActivityResult with EDIT_PROJECT rereads the
            // project and marks it changed.
            R.id.action_edit->{
                val intent = Intent(
                    this,
                    AddProjectActivity::class.java
                )
                intent.putExtra("id",id)
                inThis = false
                startActivityForResult(intent,EDIT_PROJECT)
                return true
            }
            // Deletes all of the project's images and records but keeps the project row. The two
            // loads then leave both lists empty, so both tab counts show 0.
            R.id.action_empty->{
                var mDialog = AlertDialog.Builder(this,R.style.AlertDialogTheme)
                    .setIcon(null)
                    .setTitle("清空项目")
                    .setMessage("该操作将清除【" + name + "】项目的本地相关人文景观和采集记录(云端数据不受影响)，是否继续操作？")
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            db?.delete(
                                getString(R.string.RECORD_IMAGE_TABLE_NAME),
                                "recordProject=?",
                                arrayOf(id)
                            )
                            db?.delete(
                                getString(R.string.RECORD_TABLE_NAME),
                                "recordProject=?",
                                arrayOf(id)
                            )
                            loadRecord()
                            loadImgs()
                            di.dismiss()
                        }
                    })
                    .setNegativeButton(
                        "取消",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                            }
                        }).create()
                mDialog.show()
                return true
            }
            // Copies the project fields into the activity-scoped UploadViewModel before showing
            // the upload dialog.
            R.id.action_upload->{
                val vm =
                    ViewModelProvider(this).get(UploadViewModel::class.java)
                // toString on a null String? gives the text "null", so a project with no cloudId
                // gets vm.cloudId == "null".
                vm.userId = userId.toString()
                vm.id = id.toString()
                vm.creator = creator.toString()
                vm.template = template.toString()
                vm.type = type.toString()
                vm.name = name.toString()

                vm.department = department.toString()
                vm.remark = remark.toString()
                vm.coverImg = coverImg.toString()
                vm.sessionId = sessionId.toString()
                vm.createTime = createTime.toString()
                vm.cloudId = cloudId.toString()
                vm.isPublic = isPublic

                // The dialog is made non-cancelable so it cannot be dismissed by back press or an
                // outside tap.
                val uploadFragment = UploadFragment()
                //不可取消
                uploadFragment.isCancelable = false
                uploadFragment.show(supportFragmentManager, "UploadDialog")
                return true
            }else -> {
            return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Builds the two pages, records at index 0 and images at index 1. add, the tab-count observers
     * and onCreate's currentItem all rely on this order.
     */
    private fun initView(){
        //加载图片展示+记录Fragment
        val fragmentList: MutableList<Fragment> = ArrayList<Fragment>()
        val recordFragment = ImageRecordFragment.newInstance(false)
        val imageFragment  = ImageRecordFragment.newInstance()
        fragmentList.add(recordFragment)
        fragmentList.add(imageFragment)
        val mViewPager = findViewById<ViewPager>(R.id.view_pager)
        // The adapter is given this activity along with the fragments.
        val adapter = MyFragmentStatePagerAdapter(supportFragmentManager, fragmentList, this)
        mViewPager.adapter = adapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
        //点击tab也切换
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting a tab moves the pager to that page again. Only positions 0 and 1 are
            // handled.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                val position = tab?.position
                if (position != null && position == 0) {
                    mViewPager.setCurrentItem(0)
                } else if (position != null) {
                    if (position==1)  mViewPager.setCurrentItem(1)
                }
            }
        })
        // Keeps the tab indicator in step while the pages are swiped.
        mViewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                findViewById<TabLayout>(R.id.tabs)
            )
        )
    }

    /**
     * Always returns RESULT_OK with "changed" set to the string "true" or "false", never a
     * Boolean, then closes the screen.
     */
    override fun onBackPressed() {
        val bundle = Bundle()
        if (projectChanged) bundle.putString("changed", "true")
        else {
            bundle.putString("changed", "false")
        }
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * resultCode is not checked. Each known request decides whether to reload based only on
     * whether data is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every return from a child screen turns delete broadcasts back on, even when the request
        // code is unknown.
        inThis = true
        if (requestCode==ADD_IMG){
            // Without returned data, the image list is not reloaded.
            if (data==null) return

            // The project id is replaced by the one AddImgActivity returns before the images are
            // reloaded for it.
            id = data.getStringExtra("id")
            loadImgs()
            return
        }else if (requestCode==EDIT_PROJECT){
            setData()
            projectChanged = true
            return
        }else if (requestCode== ADD_RECORD){
            // As with images, a record add with no returned data leaves the list as it is.
            if (data==null) return
            loadRecord()
            return
        }else if (requestCode==EDIT_RECORD){
            // An edit always reloads, whether or not data came back.
            loadRecord()
            return
        }
        // Only request codes that are not handled above reach the superclass.
        super.onActivityResult(requestCode, resultCode, data)
    }


}
