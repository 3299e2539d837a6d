package cn.seldenix.open.count

import android.content.res.ColorStateList
import android.graphics.Color

/**
 * @desc：应用的共享配置
 */
object OpenCount {
    /** The app's theme colour. */
    val themeColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#2F80ED"))
}
