// Stand-in for the vendor's UI SDK (not served by any registry): only what this project calls.
package com.ts.sdk.ui.views.styles

import android.content.res.ColorStateList
import android.widget.ProgressBar
import com.ts.mobile.sdk.UIStyle

object UIStyleUtils {
    /** Tints the bar with the style's color; no style or no color leaves it as it is. */
    fun applyStyleToProgressBar(progressBar: ProgressBar, style: UIStyle?) {
        style?.color?.let { progressBar.indeterminateTintList = ColorStateList.valueOf(it) }
    }
}
