// Stand-in for ML Kit, used only where the app runs on the JVM (the tests and the Robolectric start
// program): ML Kit's detector is native code the JVM cannot load. Compiled into target/test-classes,
// which precede target/classes (holding the real ML Kit) on the test classpath. The barcode scanner
// decodes QR codes with ZXing.
package com.google.mlkit.vision.barcode

/** Which formats the scanner looks for: a bit set of Barcode.FORMAT_* values, 0 = all formats. */
class BarcodeScannerOptions private constructor(internal val formats: Int) {

    class Builder {
        private var formats = 0

        /** Like ML Kit: the formats are OR-ed together and replace any earlier choice. */
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            var all = format
            for (f in moreFormats) all = all or f
            formats = all
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
