package jp.co.melnetec.vrstatemetacamera.ui.screen

/**
 * Content type function that always returns null.
 *
 * Default content type for items() calls in LazyColumn.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?) = null
}
