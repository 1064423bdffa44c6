package jp.co.melnetec.vrstatemetacamera.ui.screen

import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Content type function for device items in LazyColumn.
 *
 * Applies the given content type function to the device at an index.
 */
class DeviceItemContentType(private val contentType: (PhotoDevice) -> Any?, private val items: List<PhotoDevice>) : (Int) -> Any? {
    /**
     * Index must be within items; equal results let LazyColumn reuse compositions between items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
