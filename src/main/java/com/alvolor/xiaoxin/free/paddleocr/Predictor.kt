/*
 * Recognises text in a saved file on the device. Calls go in order: init checks that tesseract can
 * run, setInputImage stores a bitmap, runModel writes it to the cache as input.png and parses it,
 * and getOutputResults reads the lines.
 */
package com.alvolor.xiaoxin.free.paddleocr

import android.graphics.Bitmap
import com.alvolor.xiaoxin.free.App
import helper.ImageSaver
import ocr.Tesseract
import java.io.IOException

/**
 * The local recogniser; its engine is the OCR stand-in.
 */
class Predictor {
    var isLoaded = false
        private set
    private var inputImage: Bitmap? = null
    private var outputResults = ArrayList<OcrLine>()

    fun init() {
        isLoaded = Tesseract.isInstalled()
    }

    fun setInputImage(image: Bitmap) {
        inputImage = image
    }

    /**
     * True when recognition ran on the input image.
     */
    fun runModel(): Boolean {
        // With no image set, or when the PNG can't be written, the method returns false and leaves
        // the old results in place.
        val path = inputImage?.let { ImageSaver.saveBitmap("input", it, App.getInstance()) } ?: return false
        outputResults = try {
            Tesseract.recognize(path, 0)
        } catch (e: IOException) {
            // A failed run also keeps the previous outputResults, so check the returned flag
            // before reading them.
            return false
        }
        return true
    }

    fun getOutputResults() = outputResults
}
