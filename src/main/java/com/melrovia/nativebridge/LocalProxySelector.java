/*
 * Routes connections through a wrapped proxy selector, except that loopback addresses and an
 * optional debug host always go direct. Failure reports are passed on to the wrapped selector when
 * one exists.
 */
package com.melrovia.nativebridge;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class LocalProxySelector extends ProxySelector {
    private final ProxySelector prior;
    /**
     * An empty value turns off the debug-host match.
     */
    private final String debugHost;

    public LocalProxySelector(ProxySelector prior, String debugHost) {
        this.prior = prior;
        this.debugHost = debugHost;
    }

    @Override
    public List<Proxy> select(URI uri) {
        // Matching is exact string comparison, so hostnames such as localhost are not treated as
        // loopback.
        String host = uri.getHost();
        // Loopback and the configured debug host always connect directly.
        if ("127.0.0.1".equals(host) || "::1".equals(host) || "[::1]".equals(host)
                || (!debugHost.isEmpty() && debugHost.equals(host))) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        // With no prior selector, every other URI also connects without a proxy.
        return prior == null ? Collections.singletonList(Proxy.NO_PROXY) : prior.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException error) {
        if (prior != null) {
            prior.connectFailed(uri, socketAddress, error);
        }
    }
}
