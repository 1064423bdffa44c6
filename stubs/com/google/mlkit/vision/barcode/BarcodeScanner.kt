// Stand-in for ML Kit, used only where the app runs on the JVM (the tests and the Robolectric start
// program): ML Kit's detector is native code the JVM cannot load. Compiled into target/test-classes,
// which precede target/classes (holding the real ML Kit) on the test classpath. The barcode scanner
// decodes QR codes with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/** An interface, as in ML Kit: the app calls it with invokeinterface. */
interface BarcodeScanner {
    /** The codes found in the image (empty list when none); the task is already complete. */
    fun process(image: InputImage): Task<List<Barcode>>

    fun close()
}
