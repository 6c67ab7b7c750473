/*
 * Holds a project image that may come from the server, adding its cloud id, image URLs and creator
 * to ProjectImage. The no-argument constructor keeps the defaults for an image made on the device,
 * while the JSON constructor fills every field from a server record and marks it as synced and not
 * local.
 */
package org.wellerel.qtp.entity

import org.json.JSONObject

class RecordImage() : ProjectImage() {

    constructor(json: JSONObject) : this() {
        // Ids arrive wrapped as {"$oid": ...}, and the record's id is kept as both id and cloudId;
        // each org.json getter here throws if its key is missing.
        this.id = json.getJSONObject("_id").getString("\$oid").also { cloudId = it }
        creator = json.getJSONObject("creator").getString("\$oid")
        record = json.getJSONObject("record").getString("\$oid")
        species = json.getString("species")
        fullUrl = json.getString("image")
        thumbnail = json.getString("thumbnail")
        lon = json.getDouble("lon")
        lat = json.getDouble("lat")
        ele = json.getDouble("ele")
        recordProject = json.getJSONObject("recordProject").getString("\$oid")
        createTime = json.getString("create_time")
        size = json.getLong("size")
        exif = json.getString("exif")
        observeTime = json.getString("createTime")
        grid = json.getString("grid")
        administrativeArea = json.getString("administrative_area")
        detailedAddress = json.getString("small_place")
        morphologicalDescription = json.getString("morphological_description")
        gatherer = json.getString("gatherer")
        sync = 1
        local = false
    }

    var morphologicalDescription: String? = null

    var cloudId: String? = null
    var identificationUsed: Int = 0
    var local: Boolean = true
    var fullUrl: String? = null
    var thumbnail: String? = null
    var creator: String? = null
}
