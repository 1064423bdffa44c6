package jp.co.melnetec.vrstatemetacamera.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.FlashMode
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoTime
import jp.co.melnetec.vrstatemetacamera.data.repository.PhotoDeviceRepository
import jp.co.melnetec.vrstatemetacamera.data.repository.deviceDataStore
import jp.co.melnetec.vrstatemetacamera.service.UploadService
import jp.co.melnetec.vrstatemetacamera.util.PhotoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * State shared by every screen, scoped to the activity. Plain ViewModel rather than
 * AndroidViewModel, because the closures read `application` as a property.
 */
class SharedViewModel(
    val application: Application,
    private val repository: PhotoDeviceRepository,
) : ViewModel() {

    /**
     * The Application as a Context. It outlives any activity, so holding it here is fine.
     */
    val context: Context get() = application

    /**
     * Internal, so other code in this package can set the update state.
     */
    internal val _isLatest = MutableStateFlow(true)
    val isLatest: StateFlow<Boolean> = _isLatest
    internal val _downloadUrl = MutableStateFlow<String?>(null)
    val downloadUrl: StateFlow<String?> = _downloadUrl
    private val _needShowUpdateDialog = MutableStateFlow(false)
    val needShowUpdateDialog: StateFlow<Boolean> = _needShowUpdateDialog

    private val _flashMode = MutableStateFlow(FlashMode.OFF)
    val flashMode: StateFlow<FlashMode> = _flashMode
    private val _photoTime = MutableStateFlow(PhotoTime.OFF)
    val photoTime: StateFlow<PhotoTime> = _photoTime
    private var cameraControl: CameraControl? = null

    internal val _photoDevices = MutableStateFlow<List<PhotoDevice>>(emptyList())
    /**
     * Guards both device saves and customer saves, so that no two writes to the store overlap.
     */
    private val storeMutex = Mutex()
    val photoDevices: StateFlow<List<PhotoDevice>> = _photoDevices
    private val _targetDevice = MutableStateFlow<PhotoDevice?>(null)
    val targetDevice: StateFlow<PhotoDevice?> = _targetDevice
    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading

    private val _barcodeString = MutableStateFlow("")
    val barcodeString: StateFlow<String> = _barcodeString

    // Each message goes to one collector only, and waits in the channel while no screen collects.
    private val _toastMessage = Channel<String?>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to a single collector, never to all of them.
     */
    val toastMessage: Flow<String?> = _toastMessage.receiveAsFlow()

    private val _bitmapFlow = MutableStateFlow<Bitmap?>(null)
    val bitmapFlow: StateFlow<Bitmap?> = _bitmapFlow
    /**
     * Has no public accessor. sendToDevice falls back to it when no photo is held.
     */
    private val _images = MutableStateFlow<List<Uri>>(emptyList())

    // Compose state, since the camera screen reads it during composition.
    private val countdown = mutableStateOf<Int?>(null)
    private var countdownJob: Job? = null

    // The upload identity entered on the customer screen, kept in the app's DataStore.
    private val userIdKey = stringPreferencesKey("user_id")
    private val userKeyKey = stringPreferencesKey("user_key")
    private val userContextKey = stringPreferencesKey("user_context")
    private val _userId = MutableStateFlow("")
    val userId: StateFlow<String> = _userId
    private val _userKey = MutableStateFlow("")
    val userKey: StateFlow<String> = _userKey
    private val _userContext = MutableStateFlow("")
    val userContext: StateFlow<String> = _userContext

    val installSource: String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            application.packageManager.getInstallSourceInfo(application.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            application.packageManager.getInstallerPackageName(application.packageName)
        }
    }.getOrNull()

    val currentLocaleTag: String = Locale.getDefault().toLanguageTag()

    init {
        // Each list the repository emits replaces the shown one, for as long as the model lives.
        viewModelScope.launch { repository.load().collect(PhotoDevicesCollector(this@SharedViewModel)) }
        viewModelScope.launch {
            // Only the first stored value is read. After that, saveCustomer sets the flows itself.
            application.deviceDataStore.data.first().let {
                _userId.value = it[userIdKey] ?: ""
                _userKey.value = it[userKeyKey] ?: ""
                _userContext.value = it[userContextKey] ?: ""
            }
        }
        // One quiet check at start; the update dialog shows when it found a newer version.
        viewModelScope.launch {
            // The flag is set only after the check returns, so it reads the check's own result.
            SharedViewModelCheckUpdateVersionClosure(false, this@SharedViewModel)(this)
            _needShowUpdateDialog.value = !_isLatest.value
        }
    }

    fun openDownloadUrl(context: Context, url: String) {
        // NEW_TASK lets the browser start from a context that is not an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun checkUpdateVersion(goToUpdate: Boolean) {
        viewModelScope.launch(block = SharedViewModelCheckUpdateVersionClosure(goToUpdate, this))
    }

    fun closeUpdateDialog() {
        _needShowUpdateDialog.value = false
    }

    /**
     * versionName can be null, in which case an empty string is returned.
     */
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun showToastMessage(msg: String) {
        // trySend does not suspend. Once the buffer is full, further messages are dropped.
        _toastMessage.trySend(msg)
    }

    fun getImageCaptureFlashMode(): Int = when (_flashMode.value) {
        FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
        FlashMode.ON -> ImageCapture.FLASH_MODE_ON
        // The torch is lit through CameraControl, so the capture itself uses no flash.
        FlashMode.OFF, FlashMode.CONSTANT_ON -> ImageCapture.FLASH_MODE_OFF
    }

    fun syncFlashMode() {
        // The torch is lit only for CONSTANT_ON. Without a control this does nothing, and
        // setCameraControl applies the mode later.
        cameraControl?.enableTorch(_flashMode.value == FlashMode.CONSTANT_ON)
    }

    fun setCameraControl(control: CameraControl) {
        cameraControl = control
        syncFlashMode()
    }

    fun toggleFlashMode(): FlashMode {
        // Cycles in declaration order and wraps after the last entry. The torch does not change
        // here; syncFlashMode applies it.
        _flashMode.value = FlashMode.entries[(_flashMode.value.ordinal + 1) % FlashMode.entries.size]
        return _flashMode.value
    }

    fun togglePhotoTime(): PhotoTime {
        _photoTime.value = PhotoTime.entries[(_photoTime.value.ordinal + 1) % PhotoTime.entries.size]
        return _photoTime.value
    }

    fun getCountdown(): Int? = countdown.value

    internal fun setCountdown(value: Int?) {
        countdown.value = value
    }

    fun startCountdown(seconds: Int, onFinished: () -> Unit) {
        // The previous countdown is cancelled first, so only one ever runs.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch(block = SharedViewModelStartCountdownClosure(seconds, this, onFinished))
    }

    fun cancelCountdown() {
        countdownJob?.cancel()
        countdownJob = null
        // Null means no countdown is shown.
        setCountdown(null)
    }

    /** Several picked images replace a held photo, and the other way round. */
    fun setImages(uris: List<Uri>) {
        _images.value = uris
        _bitmapFlow.value = null
    }

    fun updateBitmap(bitmap: Bitmap) {
        _bitmapFlow.value = bitmap
        _images.value = emptyList()
    }

    fun clearBarcode() {
        _barcodeString.value = ""
    }

    fun setBarcode(barcode: String) {
        _barcodeString.value = barcode
    }

    fun triggerQRCodeScan() {
        clearBarcode()
    }

    fun setTargetDevice(device: PhotoDevice) {
        _targetDevice.value = device
    }

    fun clearTargetDevice() {
        _targetDevice.value = null
    }

    fun hasPhotoDevice(id: String): Boolean = getPhotoDeviceById(id) != null

    fun getPhotoDeviceById(id: String): PhotoDevice? = _photoDevices.value.firstOrNull { it.id == id }

    /** Adds a device, or saves an edit: the entry with the same guid is replaced. */
    fun addPhotoDevice(device: PhotoDevice) = changeDevices { devices ->
        val index = devices.indexOfFirst { it.guid == device.guid }
        // An edit keeps the device's position in the list; a new device goes last.
        if (index < 0) devices + device else devices.toMutableList().apply { set(index, device) }
    }

    fun removePhotoDevice(device: PhotoDevice) = changeDevices { devices -> devices.filterNot { it.guid == device.guid } }

    /**
     * Shows the change at once and saves it onto the stored list, one change after another, so
     * that none is lost to the list still loading or to another change being saved. The saves run
     * on the IO dispatcher: DataStore runs an edit's change on the caller's thread.
     */
    private fun changeDevices(change: (List<PhotoDevice>) -> List<PhotoDevice>) {
        // change runs twice, once on the shown list and once on the stored one, so it must depend
        // only on its input.
        _photoDevices.value = change(_photoDevices.value)
        viewModelScope.launch {
            // Reloading inside the lock makes each save build on the one before it.
            storeMutex.withLock { withContext(Dispatchers.IO) { repository.save(change(repository.load().first())) } }
        }
    }

    /** base itself when no device has that name, else base with the lowest free number. */
    fun generateUniqueDeviceName(base: String): String {
        val names = _photoDevices.value.map { it.name }.toSet()
        if (base !in names) return base
        // For example, with "Cam" and "Cam 2" taken, this gives "Cam 3". The sequence has no end,
        // but the set of names is finite, so first() always finds one.
        return generateSequence(2) { it + 1 }.map { "$base $it" }.first { it !in names }
    }

    fun saveCustomer(id: String, key: String, userContext: String) {
        // The flows are set at once so screens see the new values. The store is written
        // afterwards.
        _userId.value = id
        _userKey.value = key
        _userContext.value = userContext
        viewModelScope.launch {
            storeMutex.withLock {
                withContext(Dispatchers.IO) {
                    application.deviceDataStore.edit {
                        it[userIdKey] = id
                        it[userKeyKey] = key
                        it[userContextKey] = userContext
                    }
                }
            }
        }
    }

    /**
     * Sends the given bitmaps, else what the model holds (the photo or the picked images), to the
     * device. Progress goes from 0 to 1 while the request body is written; onSent runs after a
     * successful upload.
     */
    fun sendToDevice(
        device: PhotoDevice,
        bitmaps: List<Bitmap>? = null,
        onProgress: (Float) -> Unit,
        onSent: () -> Unit,
    ) {
        setTargetDevice(device)
        // onProgress(0) runs before the launch, so progress resets at once.
        _isUploading.value = true
        onProgress(0f)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The order is given bitmaps, then the held photo, then the picked images. Uris
                // that can't be read are skipped, and an empty list passed in is sent as it is.
                val images = bitmaps
                    ?: _bitmapFlow.value?.let { listOf(it) }
                    ?: _images.value.mapNotNull { PhotoUtils.loadBitmapsFromUri(application, it) }
                UploadService.uploadImages(
                    images, userId.value, userKey.value, userContext.value, device.id, onProgress
                )
            }
            // Cleared whether the upload succeeded or failed.
            _isUploading.value = false
            showToastMessage(application.getString(if (result.isSuccess) R.string.upload_success else R.string.upload_failed))
            // On failure only the toast shows.
            if (result.isSuccess) onSent()
        }
    }
}
