package base

import androidx.appcompat.app.AppCompatActivity

/**
 * @desc：界面基类
 */
open class BaseActivity : AppCompatActivity()
