package top.cydatec.android.client

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import server.StandInServers
import top.cydatec.android.client.utils.NsdHelper

/**
 * Robolectric's NsdManager keeps the listeners but finds nothing on the network. This one, while the stand-in
 * servers run, finds their PC album companion when discovery of its service type starts and resolves it with the
 * TXT attributes the companion announces (requestURL host:port, deviceName, deviceID = its pcID). Callbacks come
 * on the main looper, as a real NsdManager hands them over later from its own thread.
 */
@Implements(NsdManager::class)
class ShadowNsdManagerForStart : ShadowNsdManager() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, null, { main.post(it) }, listener)
        val servers = StandInServers.current() ?: return
        if (serviceType != NsdHelper.SERVICE_TYPE) return
        val found = NsdServiceInfo().apply {
            serviceName = servers.pcName()
            this.serviceType = serviceType
        }
        main.post { listener.onServiceFound(found) }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        super.resolveService(serviceInfo, listener)
        val servers = StandInServers.current() ?: return
        val (host, port) = servers.albumAddress().split(":")
        val resolved = NsdServiceInfo().apply {
            serviceName = serviceInfo.serviceName
            serviceType = serviceInfo.serviceType
            this.host = InetAddress.getByName(host)
            this.port = port.toInt()
            setAttribute("requestURL", servers.albumAddress())
            setAttribute("deviceName", servers.pcName())
            setAttribute("deviceID", servers.pcID())
        }
        main.post {
            removeResolveListener(listener)
            listener.onServiceResolved(resolved)
        }
    }
}
