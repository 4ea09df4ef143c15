// Stand-in for both OCR engines, the local model's native library and the online OCR service,
// neither of which can be had here: Debian's tesseract reads the image file, and each text line
// comes back with its text and box.
package ocr

import android.graphics.Point
import com.alvolor.xiaoxin.free.paddleocr.OcrLine
import java.io.IOException

object Tesseract {

    fun isInstalled() = try {
        ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start()
            .also { it.inputStream.readBytes() }.waitFor() == 0
    } catch (e: IOException) {
        false
    }

    /**
     * Mode 0 segments the page automatically, mode 1 looks for as much sparse text as it can.
     */
    fun recognize(path: String, mode: Int): ArrayList<OcrLine> {
        val psm = if (mode == 1) "11" else "3"
        val process = ProcessBuilder("tesseract", path, "stdout", "--dpi", "300", "--psm", psm, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("tesseract can't read $path")
        // Columns: level page block par line word left top width height conf text. A level-4 row is
        // a line's box, the level-5 rows of the same block, par and line are its words.
        val rows = output.lines().drop(1).map { it.split('\t') }.filter { it.size == 12 }
        return rows.filter { it[0] == "4" }.mapTo(ArrayList()) { line ->
            val words = rows.filter { it[0] == "5" && it.subList(2, 5) == line.subList(2, 5) }
            val (left, top, width, height) = line.subList(6, 10).map(String::toInt)
            val corners = listOf(
                Point(left, top), Point(left + width, top),
                Point(left + width, top + height), Point(left, top + height)
            )
            OcrLine(words.joinToString(" ") { it[11] }.trim(), corners)
        }
    }
}
