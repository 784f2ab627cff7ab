/*
 * Tracks whether a fixed set of network endpoints is reachable and whether overlay permission is
 * still missing, folding both into one health-warning flag. updateDomainsStatus probes all
 * endpoints concurrently, by TCP connect or by an NTP request over UDP, and stores each changed
 * result in the domains flow under a mutex. Each such change on a warning-relevant endpoint calls
 * updateHealthWarning, which recomputes the flag and posts it only when it differs.
 */
package com.sybetra.android.ui.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.sybetra.android.R
import com.sybetra.android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HealthViewModel(app: Application) : AndroidViewModel(app) {
    private val appContext: Context = getApplication<Application>().applicationContext
    /**
     * In milliseconds; bounds both the TCP connect and the UDP receive.
     */
    private val domainConnectionTimeout = 15000
    private val mutex = Mutex()
    /**
     * The last two entries set showHealthWarning false, so their failures never raise the warning.
     */
    private val _domains = MutableStateFlow(
        listOf(
            Domain("portal.edu-stream.example", 443),
            Domain("live.edu-stream.example", 5443),
            Domain("app.vcs-service.example", 443, showHealthWarning = false, description = R.string.health_networking_optional),
            Domain("ntp.vcs-service.example", 123, isNtp = true, showHealthWarning = false, description = R.string.health_networking_ntp)
        )
    )
    private val _domainsCheckInProgress = MutableLiveData(false)
    private val _showHealthWarning = MutableLiveData(false)
    val domainsUpdateDelay = 90L * 1000L
    val domains: StateFlow<List<Domain>> = _domains
    val domainsCheckInProgress: LiveData<Boolean> = _domainsCheckInProgress
    val showHealthWarning: LiveData<Boolean> = _showHealthWarning
    val manageOverlayPermissionAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /**
     * Settings.canDrawOverlays exists only from API 23, so the version check must short-circuit
     * first.
     */
    val overlayPermissionPromptNeeded get() = manageOverlayPermissionAvailable && manageOverlayPermissionIntent != null && !Settings.canDrawOverlays(appContext)
    val manageOverlayPermissionIntent get() = if (manageOverlayPermissionAvailable) {
        // Null when no installed activity resolves the intent, so callers are not handed a screen
        // that cannot open.
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${appContext.packageName}"))
            .takeIf { intent -> intent.resolveActivity(appContext.packageManager) != null }
    } else {
        null
    }

    fun updateHealthWarning() {
        // Only an explicit false counts, and only for endpoints marked showHealthWarning.
        val unavailableDomainFound = _domains.value.any { it.showHealthWarning && it.available == false }
        val showHealthWarning = overlayPermissionPromptNeeded || unavailableDomainFound

        Log.d("health_view", "unavailableDomainFound = $unavailableDomainFound")

        if (!showHealthWarning && _showHealthWarning.value == true) {
            _showHealthWarning.postValue(false)
        } else if (showHealthWarning && _showHealthWarning.value != true) {
            _showHealthWarning.postValue(true)
        }
    }

    suspend fun updateDomainsStatus() {
        // Launches in viewModelScope and returns without waiting, so the caller resumes before any
        // probe finishes, and the run is cancelled along with the view model.
        viewModelScope.launch {
            Log.d("health_view", "domain status update started")
            _domainsCheckInProgress.postValue(true)
            // One probe per endpoint of the list as it stood at launch; awaitAll delays the final
            // progress update until all finish.
            _domains.value.map { domain ->
                async {
                    val available = when {
                        !domain.isNtp -> checkDomain(domain)
                        else -> checkNtpDomain(domain)
                    }
                    // Compared with that launch-time snapshot, so an unchanged result writes
                    // nothing and triggers no warning update.
                    if (domain.available != available) {
                        // Checks run in parallel, so list updates are serialized
                        mutex.withLock {
                            // Rebuilds the whole list from the latest value and replaces the entry
                            // matched by host name, keeping results that other probes stored
                            // meanwhile.
                            _domains.value = _domains.value.map {
                                if (it.domain == domain.domain) it.copy(available = available) else it
                            }
                        }
                        if (domain.showHealthWarning) {
                            updateHealthWarning()
                        }
                    }
                }
            }.awaitAll()
            _domainsCheckInProgress.postValue(false)
            Log.d("health_view", "domain status update ended")
        }

    }

    /**
     * Opening a TCP connection within the timeout counts as reachable; any exception, such as a
     * timeout or an unknown host, gives false.
     */
    private suspend fun checkDomain(domain: Domain): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use {
                it.connect(InetSocketAddress(domain.domain, domain.port), domainConnectionTimeout)
                Log.d("health_view", "domain is available: ${domain.domain}:${domain.port}")
                true
            }
        } catch (e: Exception) {
            Log.d("health_view", "domain is not available: ${domain.domain}:${domain.port}\n$e")
            false
        }
    }

    /**
     * Reachable means any datagram came back within soTimeout; the reply's content is not checked,
     * and a timeout surfaces as an exception, giving false.
     */
    private suspend fun checkNtpDomain(domain: Domain): Boolean = withContext(Dispatchers.IO) {
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = domainConnectionTimeout
                val address = InetAddress.getByName(domain.domain)
                // 48-byte NTP request; first byte 0x1B = version 3, client mode
                val ntpBuffer = ByteBuffer.allocate(48).apply {
                    put(0, 0x1B)
                }.array()
                socket.send(DatagramPacket(ntpBuffer, ntpBuffer.size, address, domain.port))
                socket.receive(DatagramPacket(ByteArray(ntpBuffer.size), ntpBuffer.size, address, domain.port))
                Log.d("health_view", "ntp domain is available: ${domain.domain}:${domain.port}")
                true
            }
        } catch (e: Exception) {
            Log.d("health_view", "ntp domain is not available: ${domain.domain}:${domain.port}\n$e")
            false
        }
    }
}
