/*
 * Holds observable project state for fragments sharing one owner: lists of images and records,
 * plus integer values posted to delete or edit a record.
 */
package org.wellerel.qtp.fragments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.wellerel.qtp.entity.ProjectImage
import org.wellerel.qtp.entity.ProjectRecord

class ProjectViewModel : ViewModel() {
    val images = MutableLiveData<List<ProjectImage>>()
    val records = MutableLiveData<List<ProjectRecord>>()
    val deleteRecord = MutableLiveData<Int>()
    val editRecord = MutableLiveData<Int>()
}
