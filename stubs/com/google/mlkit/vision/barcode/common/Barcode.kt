// Stand-in for ML Kit, used only where the app runs on the JVM (the tests and the Robolectric start
// program): ML Kit's detector is native code the JVM cannot load. Compiled into target/test-classes,
// which precede target/classes (holding the real ML Kit) on the test classpath. The barcode scanner
// decodes QR codes with ZXing.
package com.google.mlkit.vision.barcode.common

/** A QR code found by the stand-in scanner; display and raw value are both the decoded text. */
class Barcode internal constructor(
    /** ML Kit: getRawValue(). */
    val rawValue: String?,
    /** ML Kit: getDisplayValue(). */
    val displayValue: String?,
) {
    /**
     * Always QR_CODE; unlike ML Kit, there is no getFormat().
     */
    override fun toString(): String = "Barcode(QR_CODE, displayValue=$displayValue)"

    companion object {
        /** Same value as ML Kit's constant (inlined into the app's bytecode). */
        const val FORMAT_ALL_FORMATS: Int = 0
        /** Same value as ML Kit's constant (inlined into the app's bytecode). */
        const val FORMAT_QR_CODE: Int = 256
    }
}
