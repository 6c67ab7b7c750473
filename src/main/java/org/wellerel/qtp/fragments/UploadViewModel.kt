/*
 * Holds upload details as plain properties, not LiveData, so changes notify no observers. Every
 * string is lateinit and throws if read before it is assigned, while isPublic defaults to true.
 */
package org.wellerel.qtp.fragments

import androidx.lifecycle.ViewModel

class UploadViewModel : ViewModel() {
    lateinit var id          : String
    lateinit var userId      : String
    lateinit var name        : String
    lateinit var department  : String
    lateinit var creator     : String
    lateinit var cloudId     : String
    lateinit var coverImg    : String
    lateinit var type        : String
    lateinit var template    : String
    lateinit var remark      : String
    lateinit var createTime  : String
    lateinit var sessionId   : String
    var         isPublic    : Boolean = true
}
