/*
 * Stores a PhotoDevice list as one JSON string under a single DataStore key. save overwrites the
 * whole list, load emits it again after each change, and clear deletes it.
 */
package jp.co.melnetec.vrstatemetacamera.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PhotoDeviceRepository(private val context: Context) {

    private val dataStore = context.deviceDataStore
    private val key = stringPreferencesKey("device_list")
    private val gson = Gson()

    suspend fun save(devices: List<PhotoDevice>) {
        val json = gson.toJson(devices)
        // Replaces any earlier list in one atomic edit.
        dataStore.edit { it[key] = json }
    }

    fun load(): Flow<List<PhotoDevice>> =
        dataStore.data.map { prefs ->
            // A missing entry is read as an empty list
            val json = prefs[key] ?: "[]"
            // The TypeToken keeps the generic element type, so Gson builds PhotoDevice objects
            // instead of maps.
            val type = object : TypeToken<List<PhotoDevice>>() {}.type
            gson.fromJson<List<PhotoDevice>>(json, type).toList()
        }

    suspend fun clear() {
        // After this, load emits an empty list.
        dataStore.edit { it.remove(key) }
    }
}
