package org.wellerel.qtp.entity

import org.json.JSONObject

class RecordImage() : ProjectImage() {

    /**
     * Builds a record image from a server JSON object. Every key read here must be present, since
     * a missing key makes org.json throw JSONException and the whole object fails to parse.
     */
    constructor(json: JSONObject) : this() {
        // The server's "_id.$oid" becomes both the local id and cloudId, so both hold the same
        // value for server records.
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
        // observeTime comes from the "createTime" key, while createTime comes from "create_time".
        // These are two different JSON keys.
        observeTime = json.getString("createTime")
        grid = json.getString("grid")
        administrativeArea = json.getString("administrative_area")
        detailedAddress = json.getString("small_place")
        morphologicalDescription = json.getString("morphological_description")
        gatherer = json.getString("gatherer")
        // Server records are marked synced and not local. Instances made with the no-arg
        // constructor keep the defaults of sync 0 and local true.
        sync = 1
        local = false
    }

    private var id: String? = null
    override fun getId(): String? {
        return id
    }
    override fun setId(id: String?) {
        this.id = id
    }


    private var image: String? = null
    override fun getImage(): String? {
        return image
    }
    /**
     * path is kept equal to image. The JSON constructor never calls this setter, so server records
     * leave image and path unset and carry their URL in fullUrl.
     */
    override fun setImage(image: String?) {
        this.image = image
        path = image
    }

    private var lon: Double? = null
    override fun getLon(): Double? {
        return lon
    }
    override fun setLon(lon: Double?) {
        this.lon = lon
    }

    private var lat: Double? = null
    override fun getLat(): Double? {
        return lat
    }
    override fun setLat(lat: Double?) {
        this.lat = lat
    }

    private var ele: Double? = null
    override fun getEle(): Double? {
        return ele
    }
    override fun setEle(ele: Double?) {
        this.ele = ele
    }

    private var species: String? = null
    override fun getSpecies(): String? {
        return species
    }
    override fun setSpecies(species: String?) {
        this.species = species
    }

    private var record: String? = null
    override fun getRecord(): String? {
        return record
    }
    override fun setRecord(record: String?) {
        this.record = record
    }

    private var recordProject: String? = null
    override fun getRecordProject(): String? {
        return recordProject
    }
    override fun setRecordProject(recordProject: String?) {
        this.recordProject = recordProject
    }

    private var createTime: String? = null
    override fun getCreateTime(): String? {
        return createTime
    }
    override fun setCreateTime(createTime: String?) {
        this.createTime = createTime
    }

    private var size: Long? = null
    override fun getSize(): Long? {
        return size
    }
    override fun setSize(size: Long?) {
        this.size = size
    }

    private var exif: String? = null
    override fun getExif(): String? {
        return exif
    }
    override fun setExif(exif: String?) {
        this.exif = exif
    }

    private var grid: String? = null
    override fun getGrid(): String? {
        return grid
    }
    override fun setGrid(grid: String?) {
        this.grid = grid
    }

    private var observeTime: String? = null
    override fun getObserveTime(): String? {
        return observeTime
    }
    override fun setObserveTime(observeTime: String?) {
        this.observeTime = observeTime
    }

    private var administrativeArea: String? = null
    override fun getAdministrativeArea(): String? {
        return administrativeArea
    }
    override fun setAdministrativeArea(administrativeArea: String?) {
        this.administrativeArea = administrativeArea
    }

    private var detailedAddress: String? = null
    override fun getDetailedAddress(): String? {
        return detailedAddress
    }
    override fun setDetailedAddress(detailedAddress: String?) {
        this.detailedAddress = detailedAddress
    }

    var morphologicalDescription: String? = null

    private var gatherer: String? = null
    override fun getGatherer(): String? {
        return gatherer
    }
    override fun setGatherer(gatherer: String?) {
        this.gatherer = gatherer
    }

    private var sync: Int = 0
    override fun getSync(): Int {
        return sync
    }
    override fun setSync(sync: Int) {
        this.sync = sync
    }

    /**
     * Only the JSON constructor fills this, with the same value as id.
     */
    var cloudId: String? = null
    var identificationUsed: Int = 0
    var local: Boolean = true
    var fullUrl: String? = null
    var thumbnail: String? = null
    var creator: String? = null
}
