/*
 * Holds the launch screen's state for a Compose UI: landing tiles, several premium-plan configs,
 * the title, the subtitle and a What's New banner. Each value is a private MutableStateFlow shown
 * to the UI as a read-only StateFlow. loadConfig runs on viewModelScope and reads the landing
 * config and then the What's New config from ConfigRepository. It publishes both and then lets
 * checkWhatsNew set the banner's visibility. dismissWhatsNew only hides the banner, and openUrl
 * hands a URI to the system with an ACTION_VIEW intent.
 */
package com.velvalix.drawanywhere.ViewModel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velvalix.drawanywhere.activity.LaunchActivity
import com.velvalix.drawanywhere.model.GoPremiumConfig
import com.velvalix.drawanywhere.model.TileInfo
import com.velvalix.drawanywhere.model.WhatsNewConfig
import com.velvalix.drawanywhere.network.DefaultService
import com.velvalix.drawanywhere.network.RetrofitHelper
import com.velvalix.drawanywhere.repository.ConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LaunchViewModel : ViewModel() {

    // Landing page config state
    private val _tilesFlow = MutableStateFlow<List<TileInfo>>(ArrayList())
    /**
     * Starts empty and is reset to empty when loading throws, so collectors never see a stale list
     * after a failure.
     */
    val tilesFlow: StateFlow<List<TileInfo>> = _tilesFlow.asStateFlow()

    /**
     * Each GoPremiumConfig flow holds a default-constructed value until loadConfig replaces it.
     */
    private val _goPremiumFlow = MutableStateFlow(GoPremiumConfig())
    val goPremiumFlow: StateFlow<GoPremiumConfig> = _goPremiumFlow.asStateFlow()

    private val _packageSelectionFlow = MutableStateFlow(GoPremiumConfig())
    val packageSelectionFlow: StateFlow<GoPremiumConfig> = _packageSelectionFlow.asStateFlow()

    private val _extendAdFreeState = MutableStateFlow(GoPremiumConfig())
    val extendAdFreeState: StateFlow<GoPremiumConfig> = _extendAdFreeState.asStateFlow()

    private val _premiumSubscriberState = MutableStateFlow(GoPremiumConfig())
    val premiumSubscriberState: StateFlow<GoPremiumConfig> = _premiumSubscriberState.asStateFlow()

    private val _proSubscriberState = MutableStateFlow(GoPremiumConfig())
    val proSubscriberState: StateFlow<GoPremiumConfig> = _proSubscriberState.asStateFlow()

    /**
     * These built-in strings stay visible until a loaded config replaces them.
     */
    private val _titleFlow = MutableStateFlow("Welcome to DrawAnywhere")
    val titleFlow: StateFlow<String> = _titleFlow.asStateFlow()

    private val _subtitleFlow = MutableStateFlow("Draw, create, and share your artwork anywhere on your screen")
    val subtitleFlow: StateFlow<String> = _subtitleFlow.asStateFlow()

    private val _whatsNewFlow = MutableStateFlow<WhatsNewConfig?>(null)
    val whatsNewFlow: StateFlow<WhatsNewConfig?> = _whatsNewFlow.asStateFlow()

    /**
     * Kept apart from whatsNewFlow so the config can stay loaded while the banner is hidden; false
     * until checkWhatsNew runs.
     */
    private val _whatsNewVisibleFlow = MutableStateFlow(false)
    val whatsNewVisibleFlow: StateFlow<Boolean> = _whatsNewVisibleFlow.asStateFlow()

    /**
     * Read once from LaunchActivity.launchSettings() when the ViewModel is built; nothing in this
     * class reassigns it.
     */
    private var _launchState = LaunchActivity.launchSettings()
    val launchState
        get() = _launchState

    /** Flipped to reload the Home banner. */
    val adRefreshTrigger = mutableStateOf(false)

    private val apiService = RetrofitHelper.getInstance().create(DefaultService::class.java)

    /**
     * Any exception from either repository call lands in the catch, which only clears the tiles.
     * Values assigned before the throw stay published, so a failing getWhatsNewConfig leaves the
     * landing values in place and the banner flag unchanged.
     */
    fun loadConfig(context: Context) {
        viewModelScope.launch {
            try {
                val repository = ConfigRepository(context)
                val config = repository.getLandingPageConfig()
                _tilesFlow.value = config.tiles
                _goPremiumFlow.value = config.goPremium
                _packageSelectionFlow.value = config.packageSelection
                _extendAdFreeState.value = config.extendAdFree
                _premiumSubscriberState.value = config.premiumSubscriber
                _proSubscriberState.value = config.proSubscriber
                _titleFlow.value = config.title
                _subtitleFlow.value = config.subtitle

                val whatsNewConfig = repository.getWhatsNewConfig()
                _whatsNewFlow.value = whatsNewConfig
                
                // Visibility is set only after whatsNewFlow holds the config, so a collector that
                // sees true can read the matching config.
                checkWhatsNew(context, whatsNewConfig)
            } catch (e: Exception) {
                _tilesFlow.value = ArrayList()
            }
        }
    }

    /**
     * Nothing is stored here, so the next successful loadConfig can show the banner again.
     */
    fun dismissWhatsNew(context: Context) {
        Log.d("LaunchViewModel", "markWhatsNewSeen called (Session Dismiss)")
        _whatsNewVisibleFlow.value = false
    }

    fun openUrl(context: Context, url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Allow launching from non-Activity contexts by adding NEW_TASK when needed
            if (uri.scheme == "http" || uri.scheme == "https") {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            } else {
                // Non-web URIs also clear the existing task
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
        // startActivity throws ActivityNotFoundException when no app resolves the intent; it is
        // caught and a short toast is shown instead.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("LaunchViewModel", "No browser available to open URL: $url")
            Toast.makeText(context, "No browser app available", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkWhatsNew(context: Context, config: WhatsNewConfig) {
        // A fixed number that is compared against the config's maxVersion.
        val currentVersion = 213
        Log.d("LaunchViewModel", "CheckWhatsNew: ConfigMax=${config.maxVersion}, App=$currentVersion")
        
        // With enabled true, a maxVersion of 213 or more shows the banner and 212 hides it; with
        // enabled false it stays hidden whatever the version.
        if (config.enabled && currentVersion <= config.maxVersion) {
            Log.d("LaunchViewModel", "Showing WhatsNew banner")
            _whatsNewVisibleFlow.value = true
        } else {
            Log.d("LaunchViewModel", "Not showing WhatsNew banner (Enabled=${config.enabled}, App version too high)")
            _whatsNewVisibleFlow.value = false
        }
    }
}
