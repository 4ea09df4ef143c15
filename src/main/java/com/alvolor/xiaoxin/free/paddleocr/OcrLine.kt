package com.alvolor.xiaoxin.free.paddleocr

import android.graphics.Point

/**
 * One recognised text line; points are its box's corners, clockwise from the top-left.
 */
class OcrLine(val text: String?, val points: List<Point>)
