/*
 * Keeps returned steps in a companion list, which outlives every activity instance within the
 * process.
 */
package cn.seldenix.open.count.activity

import base.BaseActivity

import cn.seldenix.open.count.model.StCoverPaintStep

/**
 * @desc：主体界面，启动添加主体涂抹界面
 */
class SeldeNixMainBodyActivity : BaseActivity() {

    companion object {
        /** The steps SeldeNixCoverPaintActivity hands back with RESULT_OK. */
        val temp = ArrayList<StCoverPaintStep>()
    }
}
