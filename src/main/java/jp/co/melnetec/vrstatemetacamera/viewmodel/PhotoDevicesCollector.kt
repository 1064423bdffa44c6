/*
 * Replaces the view model's photo device state with each list the flow emits, so the state always
 * holds the latest emission.
 */
package jp.co.melnetec.vrstatemetacamera.viewmodel

import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

import kotlinx.coroutines.flow.FlowCollector

internal class PhotoDevicesCollector(private val model: SharedViewModel) :
    FlowCollector<List<PhotoDevice>> {
    override suspend fun emit(value: List<PhotoDevice>) {
        model._photoDevices.value = value
    }

}
