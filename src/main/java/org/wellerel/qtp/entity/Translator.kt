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

        val zhRes: Resources = context.resources
        val zhConf: Configuration = zhRes.getConfiguration()
        // Works on a copy so the caller's own resources keep their locale.
        val zhConfig = Configuration(zhConf)
        zhConfig.setLocale(Locale.SIMPLIFIED_CHINESE)
        zhContext = context.createConfigurationContext(zhConfig)
        val zhNameList = zhContext.resources.getStringArray(R.array.template)

        var langNameList_1: Array<String> = localeDefaultNameList
        var langNameList_2: Array<String> = zhNameList

        if (toLocalOrToZh) {
            langNameList_1 = zhNameList

            langNameList_2 = localeDefaultNameList
        }

        var i = 0
        for (item in langNameList_1) {
            if (item == paraName) {
                // The first match wins. A name found in neither array is returned unchanged.
                return langNameList_2[i] //匹配上直接返回
            }
            i++
        }

        return paraName  //默认返回原类型
    }
}
