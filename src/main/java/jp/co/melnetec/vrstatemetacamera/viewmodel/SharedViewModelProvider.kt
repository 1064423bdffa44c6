/*
 * Hands composables the shared view model from the hosting context's view model store, so callers
 * using the same store get the same instance.
 */
package jp.co.melnetec.vrstatemetacamera.viewmodel

import android.app.Application

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun rememberSharedViewModel(): SharedViewModel {
    // 1. 取得當前的 Context
    val context = LocalContext.current

    // 2. 取得 Application 實例
    val application = context.applicationContext as Application

    // remember keeps one factory across recompositions; the factory is consulted only when the
    // store does not hold the view model yet.
    val factory = remember { SharedViewModelFactory(application) }

    // The cast throws ClassCastException when the local context is not itself a
    // ViewModelStoreOwner.
    return viewModel(
        viewModelStoreOwner = context as ViewModelStoreOwner,
        factory = factory,
        extras = if (context is HasDefaultViewModelProviderFactory) {
            context.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    )
}
