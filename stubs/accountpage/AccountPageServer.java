// Stand-in for the carrier's account web page (the server behind VodafoneCenterHelper.vcenterUrl):
// a small HTTP server on 127.0.0.1 that renders the page from the account figures it is given, in
// the shape the helper parses.
package accountpage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AccountPageServer {
	private final HttpServer server;

	/**
	 * @param startDay first day of the billing cycle; the cycle ends the day before it in the next
	 *                 month
	 */
	public AccountPageServer(float used, String usedUnit, float limit, String limitUnit, int startDay)
			throws IOException {
		int endDay = startDay > 1 ? startDay - 1 : 31;
		byte[] page = ("<html><body><div class=\"data-info\">"
				+ "<h2>Verbrauchtes Datenvolumen</h2>"
				+ "<span class=\"count\">" + amount(used) + " " + usedUnit + "</span> von "
				+ "<span class=\"count\">" + amount(limit) + " " + limitUnit + "</span>"
				+ "<p>Abrechnungszeitraum: vom " + startDay + ". Tag des laufenden Monats bis zum "
				+ endDay + ". Tag des Folgemonats</p>"
				+ "</div></body></html>").getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(page);
			}
		});
		server.start();
	}

	/** Decimal comma, as the page writes amounts: 512.0 gives "512,0". */
	private static String amount(float value) {
		return String.valueOf(value).replace('.', ',');
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/vfcenter/index.html?browser=web";
	}

	public void stop() {
		server.stop(0);
	}
}
