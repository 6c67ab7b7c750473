/*
 * Converts a record-type name between the current locale and Simplified Chinese by its position in
 * the template string array, which is loaded once under each configuration.
 */
package org.wellerel.qtp.entity

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import org.wellerel.qtp.R

object Translator {

    @JvmStatic
    fun getProjectRecordType(paraName: String, toLocalOrToZh: Boolean, context: Context): String {
        //默认值
        val localeDefaultNameList = context.resources.getStringArray(R.array.template)

        //语言为简体中文
        val zhContext: Context

        val res: Resources = context.resources
        val conf: Configuration = res.getConfiguration()
        // A copy is changed so that only the new context reads Chinese, and the caller's resources
        // keep their locale.
        val zhConfig = Configuration(conf)
        zhConfig.setLocale(Locale.SIMPLIFIED_CHINESE)
        zhContext = context.createConfigurationContext(zhConfig)
        val zhNameList = zhContext.resources.getStringArray(R.array.template)

        var searchNameList: Array<String> = localeDefaultNameList
        var resultNameList: Array<String> = zhNameList

        // When true, a Chinese name becomes the local one, and otherwise the reverse; a match at
        // index 2 of the search array returns index 2 of the other array.
        if (toLocalOrToZh) {
            searchNameList = zhNameList

            resultNameList = localeDefaultNameList
        }

        var i = 0
        for (item in searchNameList) {
            if (item == paraName) {
                return resultNameList[i] //匹配上直接返回
            }
            i++
        }

        return paraName  //默认返回原类型
    }
}
