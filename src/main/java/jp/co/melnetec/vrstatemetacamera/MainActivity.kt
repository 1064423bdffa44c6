/*
 * Entry activity that turns on edge-to-edge layout and hands its whole content area to the MainUI
 * composable.
 */
package jp.co.melnetec.vrstatemetacamera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MainUI()
        }
    }
}
