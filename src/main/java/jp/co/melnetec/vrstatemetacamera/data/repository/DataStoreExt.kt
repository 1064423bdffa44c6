/*
 * Gives every Context the same lazily created Preferences DataStore, backed by the "device_store"
 * file.
 */
package jp.co.melnetec.vrstatemetacamera.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore("device_store")
