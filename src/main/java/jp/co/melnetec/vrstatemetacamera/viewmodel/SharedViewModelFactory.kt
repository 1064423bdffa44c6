/*
 * Builds the shared view model with a photo device repository on the application context; asking
 * for any other view model class throws IllegalArgumentException.
 */
package jp.co.melnetec.vrstatemetacamera.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import jp.co.melnetec.vrstatemetacamera.data.repository.PhotoDeviceRepository

class SharedViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype of SharedViewModel, such as
            // ViewModel itself.
            if (modelClass.isAssignableFrom(SharedViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                val repository =
                    PhotoDeviceRepository(application.applicationContext)
                return SharedViewModel(application,repository) as T
            }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
