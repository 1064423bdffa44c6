package jp.co.melnetec.vrstatemetacamera.ui.screen

import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Key function for device items in LazyColumn.
 *
 * Applies the given key function to the device at an index.
 */
class DeviceItemKey(private val key: (PhotoDevice) -> Any, private val items: List<PhotoDevice>) : (Int) -> Any {
    /**
     * Index must be within items; the key result must be unique per device and stable across
     * recompositions, or LazyColumn item state gets mixed up.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
