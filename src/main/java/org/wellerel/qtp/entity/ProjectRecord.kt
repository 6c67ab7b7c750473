/*
 * Holds one field observation record as mutable properties. The no-argument constructor gives an
 * empty local record with local true and sync 0. The JSON constructor fills it from a server
 * object and marks it as synced and not local. Serializable lets the whole record be written as
 * one object, so every property type must stay serializable.
 */
package org.wellerel.qtp.entity

import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

@Suppress("PropertyName", "SpellCheckingInspection", "ConvertSecondaryConstructorToPrimary")
class ProjectRecord() : EKKObject, Serializable {
    var id: String? = null
    var cloudId: String? = null
    var creator: String? = null
    var species: String? = null
    var template: String? = null
    var lon: Double? = null
    var lat: Double? = null
    var ele: Double? = null
    var remark: String? = null
    var fieldIdentification: String? = null
    var recordProject: String? = null
    var jsonInfo: String? = null
    var createTime: String? = null
    var observeTime: String? = null
    var grid: String? = null
    var codePrefix: String? = null
    var codeIndex = 0
    var administrativeArea: String? = null
    var detailedAddress: String? = null
    var morphologicalDescription: String? = null
    var gatherer: String? = null
    var sync = 0
    /**
     * The JSON constructor never sets imgCount or coverImg, so a record built from the server
     * starts with 0 and null.
     */
    var imgCount = 0;
    var coverImg: String? = null
    var local = true;

    /**
     * Any missing key or value of the wrong type throws JSONException and ends construction.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        // Server ids are objects whose $oid key holds the id text; id gets the same value as
        // cloudId.
        this.cloudId = json.getJSONObject("_id").getString("\$oid")
        this.id = this.cloudId
        this.creator = json.getJSONObject("creator").getString("\$oid")
        this.species = json.getString("species")
        this.lon = json.getDouble("lon")
        this.lat = json.getDouble("lat")
        this.ele = json.getDouble("ele")
        this.remark = json.getString("remark")
        this.fieldIdentification = json.getString("fieldIdentification")
        this.recordProject = json.getJSONObject("recordProject").getString("\$oid")
        this.jsonInfo = json.getString("info")
        // The server's create_time fills createTime, while the server's createTime fills
        // observeTime.
        this.createTime = json.getString("create_time")
        this.observeTime = json.getString("createTime")
        this.grid = json.getString("grid")
        this.codePrefix = json.getString("codePrefix")
        this.codeIndex = json.getInt("codeIndex")
        this.administrativeArea = json.getString("administrative_area")
        this.detailedAddress = json.getString("small_place")
        this.morphologicalDescription = json.getString("morphological_description")
        this.gatherer = json.getString("gatherer")
        this.sync = 1
        this.local = false
    }
}
