/*
 * Drives ValvobexJsonFetcher against a local HttpServer whose first reply is a 500 and whose later
 * replies are JSON carrying the request count. The handler's callbacks are recorded in order in
 * events. Each test makes one fetcher, optionally changes its retryType, runs it as a thread and
 * joins it for up to 20 seconds. It then checks which callbacks fired and how many requests
 * reached the server. One test switches ValvobexConnectivityManager's shared network state to show
 * that retries pause while the network is reported down.
 */
package com.valvobex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valvobex.service.ValvobexConnectivityManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexJsonFetcherTest {
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private String url;
	private final List<String> events = new ArrayList<String>();
	private JSONObject response;

	/** The first request gets a 500, every later one {"ok": n}. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Counting on the server's thread decides the reply: n == 1 gets the failure.
			int n = requests.incrementAndGet();
			byte[] body = (n == 1 ? "down" : "{\"ok\":" + n + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(n == 1 ? 500 : 200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		// The server was bound to port 0, so the URL takes the port the system actually assigned.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void fetch(ValvobexJsonFetcher.ValvobexRetryType retryType) throws InterruptedException {
		ValvobexJsonFetcher fetcher = new ValvobexJsonFetcher(url, new ValvobexJsonResponseHandler() {
			public void handleResponse(ValvobexJsonFetcher f, JSONObject json) {
				events.add("response");
				response = json;
			}

			public void handleError(ValvobexJsonFetcher f, Exception e) {
				events.add("error");
			}

			public void handleNetworkWarning(ValvobexJsonFetcher f) {
				events.add("warning");
			}
		});
		// null leaves the fetcher's default retry type in place.
		if (retryType != null)
			fetcher.retryType = retryType;
		fetcher.start();
		// join gives up after 20 seconds, so a fetch that never finishes shows as missing events
		// rather than a hang.
		fetcher.join(20000);
	}

	@Test
	public void retriesWaitWhileTheNetworkIsReportedDown() throws Exception {
		// The network is reported down before the fetch starts. The first request still goes out
		// and fails, but no retry or callback follows within four seconds. Only after the network
		// is reported up again does the response arrive.
		ValvobexConnectivityManager.instance.handleConnectivityChange(false);
		// fetch blocks in join, so it runs on its own thread while the test changes connectivity.
		Thread waiting = new Thread(() -> {
			try {
				fetch(null);
			} catch (InterruptedException e) {
			}
		});
		waiting.start();
		Thread.sleep(4000);
		assertEquals(1, requests.get());
		assertTrue(events.isEmpty());
		ValvobexConnectivityManager.instance.handleConnectivityChange(true);
		waiting.join(10000);
		assertEquals(List.of("response"), events);
	}

	@Test
	public void errorTypeReportsTheFailureAtOnce() throws Exception {
		fetch(ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR);
		assertEquals(List.of("error"), events);
		assertEquals(1, requests.get());
		assertNull(response);
	}

	@Test
	public void defaultRetriesQuietlyUntilItGetsThrough() throws Exception {
		fetch(null);
		assertEquals(List.of("response"), events);
		// ok is 2 because the failed 500 was request one and the quiet retry was request two.
		assertEquals(2, response.getInt("ok"));
	}

	@Test
	public void retryAndWarnWarnsThenGetsThrough() throws Exception {
		fetch(ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN);
		assertEquals(List.of("warning", "response"), events);
		assertTrue(requests.get() >= 2);
	}
}
