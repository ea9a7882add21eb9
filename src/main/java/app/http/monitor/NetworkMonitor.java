/*
 * Watches connectivity changes through two separate hooks: a ConnectivityManager.NetworkCallback
 * for API 21 and up, and a BroadcastReceiver for CONNECTIVITY_ACTION intents. Both hooks ask
 * AppUtils.getNetworkType for the current type and switch on mobile, Wi-Fi or anything else, and
 * each branch does the same check on the listener. The callback passes the application field to
 * AppUtils, while the receiver uses the Context it is handed. Nothing here registers either hook
 * or assigns the fields, so the code that owns this object has to do both.
 */
package app.http.monitor;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.crash.AppUtils;
import app.http.StubPlugin;

import java.util.Objects;

/**
 * network state monitor class
 */
public class NetworkMonitor {

    /**
     * Both hooks cast this to StubPlugin, so any other NetworkStateListener implementation makes
     * them throw ClassCastException, and a null value makes requireNonNull throw
     * NullPointerException.
     */
    public NetworkStateListener listener;

    /**
     * Read only by networkCallback's onAvailable, which passes it as the context for the network
     * type lookup.
     */
    public Application application;

    /**
     * Static, but nothing in this class assigns it.
     */
    public static NetworkMonitor instance;

    // each branch only checks that the listener is a non-null StubPlugin
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConnectivityManager.NetworkCallback networkCallback
            = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            // The Network argument is not consulted; the type is looked up again through AppUtils.
            int netState = AppUtils.getNetworkType(application);
            // All three branches run the same statement, so the result does not yet depend on the
            // network type.
            switch (netState) {
                case ConnectivityManager.TYPE_MOBILE: {
                    Objects.requireNonNull((StubPlugin) listener);
                    break;
                }

                case ConnectivityManager.TYPE_WIFI: {
                    Objects.requireNonNull((StubPlugin) listener);
                    break;
                }
                default:
                {
                    Objects.requireNonNull((StubPlugin) listener);
                    break;
                }
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            // This override and the ones below it only delegate to the base class, so losing,
            // lost, unavailable, capability and link-property events cause no action here.
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    };

    /**
     * network change broadcast receiver,  not really broadcast just a receiver
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively, and any intent other than a connectivity
            // change is ignored.
            if (intent.getAction().equalsIgnoreCase(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                int netState = AppUtils.getNetworkType(context);
                switch (netState) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        Objects.requireNonNull((StubPlugin) listener);
                        break;
                    }

                    case ConnectivityManager.TYPE_WIFI: {
                        Objects.requireNonNull((StubPlugin) listener);
                        break;
                    }
                    default:
                    {
                        Objects.requireNonNull((StubPlugin) listener);
                        break;
                    }
                }
            }
        }
    };
}
