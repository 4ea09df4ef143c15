// Stand-in for the SpinKit library's spinner drawable (the library is not served): a plain white circle.
package i3

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

class d_2 : ShapeDrawable(OvalShape()) {
    init {
        paint.color = Color.WHITE
    }
}
