/*
 * Tests the version-check XML parser and RequestTask against a local HttpServer on a free port.
 * /echo answers with the method, the X-Test header and the request body. /error replies 500 and
 * counts its hits, /empty replies 200 with no body, and /slow waits 1.5 s. Every task, on success
 * or failure, adds one line to a blocking queue. result() takes the next line, returning null
 * after 10 s so an assertion fails instead of hanging.
 */
package com.velvalia.version;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The version-update XML and the HTTP request tasks. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	private HttpServer server;
	private String url;
	private final AtomicInteger errorRequests = new AtomicInteger();
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached thread pool lets the sleeping /slow handler run without blocking other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, 0);	// chunked, with no Content-Length
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/error", exchange -> {
			errorRequests.incrementAndGet();
			// A length of -1 sends headers with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void versionXmlFillsCheckVersionBackData() {
		// The product has version "2.0" as an attribute but "2.1" as a child element. The expected
		// 2.1 shows that the child wins; force_update likewise ends as 1, not 0.
		CheckVersionBackData data = new JT_xml_common_parser().parse("<response><code>0</code><message>ok</message>"
				+ "<product version=\"2.0\" force_update=\"0\"><version>2.1</version><download_url>http://d/app.apk</download_url>"
				+ "<desc>新版本</desc><force_update>1</force_update></product></response>");
		assertEquals(0, data.code);
		assertEquals("ok", data.message);
		assertEquals("2.1", data.version);
		assertEquals("http://d/app.apk", data.downloadUrl);
		assertEquals("新版本", data.description);
		assertEquals(1, data.force_update);

		// Here there is no version child, so the attribute's 3.0 is expected. Whitespace between
		// elements must not spoil the code 7.
		data = new JT_xml_common_parser().parse("<response>\n  <code>7</code>\n  <product version=\"3.0\">\n"
				+ "    <force_update>1</force_update>\n  </product>\n</response>");
		assertEquals(7, data.code);
		assertEquals("3.0", data.version);
		assertEquals(1, data.force_update);
	}

	@Test
	public void getAndPostHandTheBodyOnWithTheHeaders() throws Exception {
		DragonHttpHeader header = new DragonHttpHeader();
		header.getHeader().add(new BasicHeader("X-Test", "h"));
		task(url + "/echo", RequestTask.REQUEST_METHOD_GET, header).start();
		// The task was given the body "体", yet GET sends none, so the echo ends after "h ".
		assertEquals("GET h ", result());

		task(url + "/echo", RequestTask.REQUEST_METHOD_POST, header).start();
		assertEquals("POST h 体", result());
	}

	@Test
	public void failuresEndInRequestFailOnceTheRetriesAreSpent() throws Exception {
		task(url + "/error", RequestTask.REQUEST_METHOD_GET, null).start();
		assertEquals(RequestTask.ERROR_CODE_SERVER_ERROR + " " + RequestTask.ERROR_INFO_SERVER_ERROR, result());
		// Two hits on /error show that one failed attempt is retried before requestFail is called.
		assertEquals(2, errorRequests.get());

		// Opening and then closing a socket on port 0 yields a port with no listener, so the
		// connection fails with a network error.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		task("http://127.0.0.1:" + closedPort + "/", RequestTask.REQUEST_METHOD_POST, null).start();
		assertEquals(RequestTask.ERROR_CODE_NETWORK_ERROR + " " + RequestTask.ERROR_INFO_NETWORK_ERROR, result());

		// An empty 200 reply reaches dealResultData as null, and it throws. For both GET and POST,
		// the assertions expect the parse-error code and text.
		task(url + "/empty", RequestTask.REQUEST_METHOD_GET, null).start();
		assertEquals(RequestTask.ERROR_CODE_PARSE_ERROR + " " + RequestTask.ERROR_INFO_PARSE_ERROR, result());
		task(url + "/empty", RequestTask.REQUEST_METHOD_POST, null).start();
		assertEquals(RequestTask.ERROR_CODE_PARSE_ERROR + " " + RequestTask.ERROR_INFO_PARSE_ERROR, result());

		RequestTask slow = task(url + "/slow", RequestTask.REQUEST_METHOD_GET, null);
		// A 300 ms limit against the 1500 ms server delay must end in the timeout error.
		slow.setMaxRequestTime(300);
		slow.start();
		assertEquals(RequestTask.ERROR_CODE_NETWORK_TIMEOUT + " " + RequestTask.ERROR_INFO_NETWORK_TIMEOUT, result());
	}

	private RequestTask task(String strUrl, int requestMethod, DragonHttpHeader header) {
		return new RequestTask(RuntimeEnvironment.getApplication(), strUrl, "体".getBytes(StandardCharsets.UTF_8), requestMethod, header) {
			@Override
			public void dealResultData(byte[] buffResultData) throws IOException {
				// Turning a null body into an IOException is what makes an empty reply count as a
				// failure.
				if (buffResultData == null) {
					throw new IOException("empty body");
				}
				results.add(new String(buffResultData, StandardCharsets.UTF_8));
			}

			@Override
			public void requestFail(int errorCode, String errorInfo) {
				results.add(errorCode + " " + errorInfo);
			}
		};
	}

	private String result() throws InterruptedException {
		return results.poll(10, TimeUnit.SECONDS);
	}
}
