/*
 * Reports whether the device's active network has internet capability, giving false when there is
 * no connectivity service, no active network or no capabilities for it.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkUtils
  {
    public enum NetworkType
      {
        ANY
      }

    /**
     * True when the active network has internet capability. ANY accepts every transport.
     */
    public static boolean isConnected(Context context, NetworkType type)
      {
        ConnectivityManager cm      = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the network stays null, so the method returns false rather
        // than throwing.
        Network             network = cm != null ? cm.getActiveNetwork() : null;
        if (network == null)
            return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        // A network that is active but lacks the internet capability, such as one offering only
        // local access, still counts as not connected.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      }
  }
