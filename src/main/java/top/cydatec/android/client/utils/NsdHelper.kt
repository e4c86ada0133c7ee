package top.cydatec.android.client.utils

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Finds the PC album companion on the local network (DNS-SD) and hands each resolved service, with
 * its TXT attributes (requestURL, deviceName, deviceID), to the callback.
 */
class NsdHelper(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var serviceInfoCallback: ((NsdServiceInfo) -> Unit)? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // NsdManager resolves one service at a time, so found services wait here.
    private val pendingResolves = ArrayDeque<NsdServiceInfo>()
    private var isResolving = false

    fun setServiceInfoCallback(callback: (NsdServiceInfo) -> Unit) {
        serviceInfoCallback = callback
    }

    fun discoverServices() {
        stopDiscovery()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "Discovery started: $serviceType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "Service found: ${serviceInfo.serviceName}")
                resolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "Service lost: ${serviceInfo.serviceName}")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "Discovery failed: $errorCode")
                discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "Stop discovery failed: $errorCode")
            }
        }
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        try {
            nsdManager.stopServiceDiscovery(listener)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "stopDiscovery: ${e.message}")
        }
    }

    @Synchronized
    private fun resolve(serviceInfo: NsdServiceInfo) {
        if (isResolving) {
            pendingResolves.addLast(serviceInfo)
            return
        }
        isResolving = true
        @Suppress("DEPRECATION")
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Resolve failed: ${serviceInfo.serviceName} $errorCode")
                resolveNext()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                serviceInfoCallback?.invoke(serviceInfo)
                resolveNext()
            }
        })
    }

    @Synchronized
    private fun resolveNext() {
        isResolving = false
        pendingResolves.removeFirstOrNull()?.let { resolve(it) }
    }

    companion object {
        private const val TAG = "NsdHelper"

        /** The service type the PC album companion announces. */
        const val SERVICE_TYPE = "_iine-album._tcp."
    }
}
