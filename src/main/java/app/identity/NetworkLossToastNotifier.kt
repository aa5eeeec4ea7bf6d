/*
 * Serves as a network callback that shows the same long network-unavailable toast in two cases:
 * when no requested network is found, and when a tracked network is lost.
 */
package app.identity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.view.Gravity
import android.widget.Toast

internal class NetworkLossToastNotifier(private val context: Context) : ConnectivityManager.NetworkCallback() {

    override fun onUnavailable() {
        val toast = Toast.makeText(context, context.getString(R.string.uq_error_network_unavailable), Toast.LENGTH_LONG)
        // From Android R onward, setGravity has no effect on text toasts, so gravity is only set
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
        }
        toast.show()
    }

    override fun onLost(network: Network) {
        val toast = Toast.makeText(context, context.getString(R.string.uq_error_network_unavailable), Toast.LENGTH_LONG)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
        }
        toast.show()
    }
}
