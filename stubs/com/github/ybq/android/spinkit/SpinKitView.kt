// Stand-in for the SpinKit library's spinner view (the library is not served): a plain ProgressBar.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * SpinKit_Style and SpinKit_Color are ignored here, unlike SpinKit's view, which builds its
 * animated drawable from them.
 */
class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
