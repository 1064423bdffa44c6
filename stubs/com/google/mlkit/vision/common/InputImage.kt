// Stand-in for ML Kit, used only where the app runs on the JVM (the tests and the Robolectric start
// program): ML Kit's detector is native code the JVM cannot load. Compiled into target/test-classes,
// which precede target/classes (holding the real ML Kit) on the test classpath. The barcode scanner
// decodes QR codes with ZXing.
package com.google.mlkit.vision.common

import android.media.Image

/**
 * Holds the camera frame the app hands to the scanner. Like ML Kit, the pixels are read only when
 * the scanner processes the image, so the image's crop rect at that moment is honoured.
 */
class InputImage private constructor(
    /** The wrapped frame (ML Kit: getMediaImage()). */
    val mediaImage: Image,
    /** Rotation passed by the caller (ML Kit: getRotationDegrees()); QR decoding ignores it. */
    val rotationDegrees: Int,
) {
    companion object {
        /** Same checks as ML Kit: rotation must be 0, 90, 180 or 270. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(rotationDegrees == 0 || rotationDegrees == 90 || rotationDegrees == 180 || rotationDegrees == 270) {
                "Invalid rotation. Only 0, 90, 180, 270 are supported currently."
            }
            return InputImage(image, rotationDegrees)
        }
    }
}
