/*
 * Holds the user-facing toast texts, shared by the code that shows them and by the tests that
 * compare against them.
 */
package com.alvolor.xiaoxin.free

object Constants {
    object Messages {
        const val TRANSLATING = "Recognizing the screen…"
        const val TRANSLATE_SUCCESS = "Text recognized"
        const val TRANSLATE_FAILED = "Translation failed"
        const val OCR_FAILED = "Text recognition failed"
    }
}
