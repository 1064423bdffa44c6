/*
 * Shows each string collected from a flow as a short toast on the given context.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flowの値を集めて表示するクラス。
 */
class ToastCollector(
    private val context: Context
) : FlowCollector<String?> {
    /**
     * Called once for each emitted value, and each call shows a new toast.
     */
    override suspend fun emit(value: String?) {
        // トーストを表示する.
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
