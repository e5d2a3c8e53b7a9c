/*
 * The proxy policy: after install, loopback goes direct and other hosts go to the selector that
 * was the default before.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Runs on the plain JVM without Robolectric, since only java.net proxy selection is involved.
 */
public class NetworkPolicyTest {
  @Test public void loopbackGoesDirectAndOtherHostsToThePriorSelector() {
    List<Proxy> priorAnswer = Collections.singletonList(
        new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 8080)));
    // The prior selector gives the same HTTP proxy list for every URI, so getting that list back
    // proves a call was passed on to it.
    ProxySelector prior = new ProxySelector() {
      @Override public List<Proxy> select(URI uri) { return priorAnswer; }
      @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
    };
    // Must be set before install, as install wraps whatever default is in place at that moment.
    // The JVM default stays replaced after this test.
    ProxySelector.setDefault(prior);
    NativeNetworkPolicy.install();
    ProxySelector installed = ProxySelector.getDefault();
    assertEquals(Collections.singletonList(Proxy.NO_PROXY), installed.select(URI.create("http://127.0.0.1:8000/index.js")));
    // The IPv6 loopback in brackets goes direct just like 127.0.0.1.
    assertEquals(Collections.singletonList(Proxy.NO_PROXY), installed.select(URI.create("http://[::1]:8000/index.js")));
    assertEquals(priorAnswer, installed.select(URI.create("https://resources.example/nxgame/index.js")));
    // With a null prior selector, a host that is not loopback falls back to NO_PROXY.
    assertEquals(Collections.singletonList(Proxy.NO_PROXY), new LocalProxySelector(null, "").select(URI.create("https://resources.example/")));
  }
}
