/*
 * Checks Client.call in three cases: a loopback HTTP server serving a fixed XML body, a host name
 * containing a space, and a port nothing listens on. The server is stopped in finally so a failed
 * assertion does not leave it running.
 */
package com.renlenix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renlenix.wallet.WalletTestCase;
import com.renlenix.wallet.client.exceptions.ClientException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.dom4j.Document;
import org.junit.Test;

public class ClientTest extends WalletTestCase {

	/** GET of a local XML service gives its document; an unparsable URL gives null; a refused connection throws ClientException. */
	@Test
	public void call() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] body = "<?xml version=\"1.0\"?><wallets><wallet version=\"3\"/></wallets>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			// Passing the exact byte count sends a fixed-length body instead of a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			final Document document = Client.call("http://127.0.0.1:" + server.getAddress().getPort() + "/wallets");
			assertEquals("wallets", document.getRootElement().getName());
			assertEquals("3", document.getRootElement().element("wallet").attributeValue("version"));
		} finally {
			server.stop(0);
		}

		assertNull(Client.call("http://bad host/"));

		final int port;
		// Binding to port 0 and closing the socket at once yields a port with no listener, so the
		// call below gets a refused connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			Client.call("http://127.0.0.1:" + port + "/");
			fail();
		} catch (final ClientException e) {
			assertEquals("Unable to make call: http://127.0.0.1:" + port + "/", e.getMessage());
		}
	}
}
