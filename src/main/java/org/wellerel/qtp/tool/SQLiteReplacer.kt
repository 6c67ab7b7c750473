/*
 * Upserts three kinds of entity lists into SQLite tables through the shared SQLiteInit.db handle.
 * Each method opens a transaction, maps every entity to ContentValues, calls replace per row,
 * marks the transaction successful, ends it and returns how many rows were written. Table names
 * come from string resources, and both image methods write to the same table.
 */
package org.wellerel.qtp.tool

import android.content.ContentValues
import android.content.Context

import org.wellerel.qtp.R
import org.wellerel.qtp.entity.ProjectImage
import org.wellerel.qtp.entity.ProjectRecord
import org.wellerel.qtp.entity.RecordImage

/**
 * The context is used only to resolve table names from string resources.
 */
class SQLiteReplacer(val context: Context){
    /**
     * Counts replace calls that return a positive row ID, and replace returns -1 on failure. For
     * three records where one fails, the result is 2, and an empty list returns 0.
     */
    fun recordReplacer(recordList: List<ProjectRecord>): Int {
        val db = SQLiteInit.db
        // One transaction lets the whole batch commit together instead of once per row.
        db.beginTransaction()
        var count = 0
        recordList.forEach {
            val recordContentValues = ContentValues().apply {
                // Property and column names differ here: detailedAddress goes to small_place and
                // sync to synced.
                put("administrative_area", it.administrativeArea)
                put("small_place", it.detailedAddress)
                put("gatherer", it.gatherer)
                put("morphological_description", it.morphologicalDescription)
                put("recordProject", it.recordProject)
                put("creator", it.creator)
                put("template", it.template)
                put("lat", it.lat)
                put("lon", it.lon)
                put("ele", it.ele)
                put("codePrefix", it.codePrefix)
                put("codeIndex", it.codeIndex)
                put("remark", it.remark)
                put("fieldIdentification", it.fieldIdentification)
                put("observeTime", it.observeTime)
                put("grid", it.grid)
                put("synced", it.sync)
                put("species", it.species)
                put("jsonInfo", it.jsonInfo)
                put("id", it.id)
                put("cloudId", it.cloudId)
                put("createTime", it.createTime)
            }
            // replace acts as INSERT OR REPLACE, deleting any row whose key conflicts and
            // inserting this one. Columns not put here therefore get their defaults and do not
            // keep old values.
            if (db.replace(context.getString(R.string.RECORD_TABLE_NAME), null, recordContentValues)>0){
                count++
            }
        }
        // endTransaction commits only when success has been marked first; otherwise the batch
        // rolls back.
        db.setTransactionSuccessful()
        db.endTransaction()
        return count
    }

    /**
     * Follows recordReplacer's flow for RecordImage entities, storing path in the image column.
     */
    fun recordImageReplacer(imageList: List<RecordImage>):Int{
        val db = SQLiteInit.db
        db.beginTransaction()
        var count = 0
        imageList.forEach {
            val recordImageContentValues = ContentValues().apply {
                put("administrative_area", it.administrativeArea)
                put("small_place", it.detailedAddress)
                put("gatherer", it.gatherer)
                put("morphological_description", it.morphologicalDescription)
                put("recordProject", it.recordProject)
                put("creator", it.creator)
                put("lat", it.lat)
                put("lon", it.lon)
                put("ele", it.ele)
                put("observeTime", it.observeTime)
                put("grid", it.grid)
                put("synced", it.sync)
                put("species", it.species)
                put("cloudId", it.cloudId)
                put("id", it.id)
                put("createTime", it.createTime)
                put("image", it.path)
                put("exif", it.exif)
                put("size", it.size)
                put("identification_used", it.identificationUsed)
                put("record", it.record)
            }
            if (db.replace(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), null, recordImageContentValues)>0){
                count++
            }
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        return count
    }

    /**
     * Writes to the same table as recordImageReplacer but omits morphological_description,
     * creator, cloudId and identification_used. A replaced row therefore resets those columns to
     * their defaults.
     */
    fun singleImageReplacer(imageList: List<ProjectImage>):Int{
        val db = SQLiteInit.db
        db.beginTransaction()
        var count = 0
        imageList.forEach {
            val singleImageContentValues = ContentValues().apply {
                put("administrative_area", it.administrativeArea)
                put("small_place", it.detailedAddress)
                put("gatherer", it.gatherer)
                put("recordProject", it.recordProject)
                put("lat", it.lat)
                put("lon", it.lon)
                put("ele", it.ele)
                put("observeTime", it.observeTime)
                put("grid", it.grid)
                put("synced", it.sync)
                put("species", it.species)
                put("id", it.id)
                put("createTime", it.createTime)
                put("image", it.path)
                put("exif", it.exif)
                put("size", it.size)
                put("record", it.record)
            }
            if (db.replace(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), null, singleImageContentValues)>0){
                count++
            }
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        return count
    }
}
