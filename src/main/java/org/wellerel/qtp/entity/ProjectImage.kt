/*
 * Extends the picture library's LocalMedia with record metadata such as location, grid, gatherer
 * and times, so a project image fits anywhere a LocalMedia list is expected, such as ImageAdapter.
 */
package org.wellerel.qtp.entity

import com.luck.picture.lib.entity.LocalMedia

open class ProjectImage : LocalMedia() {

    var species: String? = null
    // Renamed getter avoids clashing with LocalMedia.getId()
    @get:JvmName("getId_2")
    var id: String? = null
    var image: String? = null
        set(value) {
            field = value
            // Copying image into the inherited path lets ImageAdapter, which loads path through
            // Glide, display this image.
            super.setPath(value)
        }

    var lat: Double? = null
    var lon: Double? = null
    var ele: Double? = null
    var grid: String? = null
    var administrativeArea: String? = null
    var detailedAddress: String? = null
    var gatherer: String? = null
    var observeTime: String? = null
    var exif: String? = null
    // Renamed getter avoids clashing with LocalMedia.getSize()
    @get:JvmName("getSize_2")
    var size: Long? = null
    var record: String? = null
    var sync = 0
    var recordProject: String? = null
    var createTime: String? = null
}
