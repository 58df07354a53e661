package tech.telrilin.maps;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** The device's network stack: a connection over the active network is a plain JVM connection. */
@Implements(Network.class)
public class WifiNetworkShadow extends ShadowNetwork {
  @Implementation protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
