package unnamed

import android.view.View
import android.view.ViewGroup

object ViewFinder {

    /**
     * Finds a descendant of [rootView] with the given [id], or null when it has none.
     */
    fun findChildViewById(rootView: View, id: Int): View? {
        if (rootView !is ViewGroup) {
            return null
        }
        for (i in 0 until rootView.childCount) {
            val view = rootView.getChildAt(i).findViewById<View>(id)
            if (view != null) {
                return view
            }
        }
        return null
    }
}
