/*
 * Stand-in for the forecast server, which cannot be reached here. It serves the two pages that the
 * MIDlet asks for, from the cities and time steps in forecasts.txt beside this file:
 *   /xml/<id>/ru          the forecast XML of one city (404 for an unknown id);
 *   /search.php?txt=...   the search page, cities whose name contains txt (percent-encoded cp1251).
 * It answers whatever host is asked, so the MIDlet's JVM reaches it through http.proxyHost and
 * http.proxyPort. Start: java stubs/ForecastServer.java <port>
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ForecastServer {
	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static final String[] STEP_TAGS = {"datetime", "G", "cloud_cover", "precipitation", "pressure",
			"temperature", "humidity", "wind_direction", "wind_velocity", "falls", "drops"};

	/** City id to name, and city id to its time steps (the fields of STEP_TAGS) */
	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, List<String[]>> steps = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Forecast stand-in on port " + server.getAddress().getPort());
	}

	/** Starts the server on the given port of this machine (0 picks a free one) */
	public static HttpServer start(int port) throws IOException {
		ForecastServer data = new ForecastServer();
		String id = null;
		for (String line : Files.readAllLines(Paths.get("stubs", "forecasts.txt"), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|");
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			} else if (fields.length == 2) {
				id = fields[0];
				data.names.put(id, fields[1]);
				data.steps.put(id, new ArrayList<String[]>());
			} else {
				data.steps.get(id).add(fields);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", data::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		byte[] body = null;
		if (path.equals("/search.php")) {
			body = searchPage(exchange.getRequestURI().getRawQuery()).getBytes(CP1251);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=windows-1251");
		} else if (parts.length == 4 && parts[1].equals("xml") && names.containsKey(parts[2])) {
			body = forecast(parts[2]).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private String forecast(String id) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<point>\n");
		xml.append("<point_name>").append(names.get(id)).append("</point_name>\n");
		for (String[] step : steps.get(id)) {
			xml.append("<timestep>\n");
			for (int i = 0; i < STEP_TAGS.length; i++) {
				xml.append('<').append(STEP_TAGS[i]).append('>').append(step[i]).append("</").append(STEP_TAGS[i]).append(">\n");
			}
			xml.append("</timestep>\n");
		}
		return xml.append("</point>\n").toString();
	}

	/** Every character of txt comes as '%' and its cp1251 code in hex, not zero-padded */
	private String searchPage(String query) {
		String text = "";
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("txt=")) {
				String[] codes = param.substring(4).split("%");
				byte[] bytes = new byte[codes.length - 1];
				for (int i = 1; i < codes.length; i++) {
					bytes[i - 1] = (byte)Integer.parseInt(codes[i], 16);
				}
				text = new String(bytes, CP1251).toLowerCase();
			}
		}
		StringBuilder page = new StringBuilder("<html><body>\n<table width=\"100%\">\n");
		for (Map.Entry<String, String> city : names.entrySet()) {
			if (!text.isEmpty() && city.getValue().toLowerCase().contains(text)) {
				page.append("<tr><td><a href=\"/").append(city.getKey()).append("/ru\">").append(city.getValue()).append("</a></td></tr>\n");
			}
		}
		return page.append("</table>\n</body></html>\n").toString();
	}
}
