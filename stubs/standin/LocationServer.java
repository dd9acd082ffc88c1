/*
 * Stand-in for the app's location and update server and its elevation service, which cannot be
 * had. It keeps its state in memory and answers the app's five requests as the app's parsers read
 * them:
 *   /register?lat=&lng=&alt=&acc=&duration=        -> <registeredlocation><id/><secid/></registeredlocation>
 *   /share?id[]=&secid[]=&lat[]=&lng[]=&alt[]=&acc[]= -> <sharedlocations><share id="" valid=""/>...</sharedlocations>
 *   /request?id[]=                                   -> <friends><friend id="" valid="">...</friend></friends>
 *   /update?platform=&version=&type=                 -> <update available="" version="" url=""/>
 *   /elevation/v1/getElevationProfile?latLngCollection= -> <elevation><height/></elevation>
 * Locations are stored as sent (encrypted when the app encrypts them). A share is valid until its
 * duration, in minutes as in the app's duration_values, has run out. No served package holds
 * elevation data: the elevation lookup answers the height the server was started with, for any
 * coordinate.
 * Start: java -cp target/classes standin.LocationServer [port] [newest version code] [update url] [height in m]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServer {
	public static final int PORT = 18080;
	private static final long DURATION_UNIT_MILLIS = 60 * 1000;

	private static class Share {
		int secid;
		String lat, lng, alt, acc;
		long expires;
		long timestamp;
	}

	private final Map<Integer, Share> mShares = new HashMap<Integer, Share>();
	private final SecureRandom mRandom = new SecureRandom();
	private final int mNewestVersion;
	private final String mUpdateUrl;
	private final double mHeight;
	private final HttpServer mServer;
	private int mNextId = 1;

	public LocationServer(int port, int newestVersion, String updateUrl, double height) throws IOException {
		mNewestVersion = newestVersion;
		mUpdateUrl = updateUrl;
		mHeight = height;
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", this::handle);
	}

	public LocationServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * The server's clock in milliseconds.
	 */
	protected long now() {
		return System.currentTimeMillis();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String reply;
		synchronized (this) {
			if (path.equals("/register")) {
				reply = register(query);
			} else if (path.equals("/share")) {
				reply = share(query);
			} else if (path.equals("/request")) {
				reply = request(query);
			} else if (path.equals("/update")) {
				reply = update(query);
			} else if (path.equals("/elevation/v1/getElevationProfile")) {
				reply = "<elevation><height>" + mHeight + "</height></elevation>";
			} else {
				reply = null;
			}
		}
		byte[] body = (reply == null ? "not found" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String register(Map<String, List<String>> query) {
		Share share = new Share();
		share.secid = mRandom.nextInt(Integer.MAX_VALUE);
		store(share, first(query, "lat"), first(query, "lng"), first(query, "alt"), first(query, "acc"));
		share.expires = now() + Long.parseLong(first(query, "duration")) * DURATION_UNIT_MILLIS;
		int id = mNextId++;
		mShares.put(id, share);
		return "<registeredlocation><id>" + id + "</id><secid>" + share.secid + "</secid></registeredlocation>";
	}

	private String share(Map<String, List<String>> query) {
		StringBuilder reply = new StringBuilder("<sharedlocations>");
		List<String> ids = all(query, "id[]");
		for (int i = 0; i < ids.size(); i++) {
			int id = Integer.parseInt(ids.get(i));
			Share share = validShare(id);
			boolean valid = share != null && Integer.toString(share.secid).equals(all(query, "secid[]").get(i));
			if (valid) {
				store(share, all(query, "lat[]").get(i), all(query, "lng[]").get(i), all(query, "alt[]").get(i), all(query, "acc[]").get(i));
			}
			reply.append("<share id=\"").append(id).append("\" valid=\"").append(valid ? 1 : 0).append("\"/>");
		}
		return reply.append("</sharedlocations>").toString();
	}

	private String request(Map<String, List<String>> query) {
		StringBuilder reply = new StringBuilder("<friends>");
		for (String idText : all(query, "id[]")) {
			int id = Integer.parseInt(idText);
			Share share = validShare(id);
			reply.append("<friend id=\"").append(id).append("\" valid=\"").append(share == null ? 0 : 1).append("\">");
			if (share != null) {
				reply.append("<latitude>").append(escape(share.lat)).append("</latitude>")
						.append("<longitude>").append(escape(share.lng)).append("</longitude>")
						.append("<altitude>").append(escape(share.alt)).append("</altitude>")
						.append("<accuracy>").append(escape(share.acc)).append("</accuracy>")
						.append("<timestamp>").append(share.timestamp).append("</timestamp>");
			}
			reply.append("</friend>");
		}
		return reply.append("</friends>").toString();
	}

	private String update(Map<String, List<String>> query) {
		int version = Integer.parseInt(first(query, "version"));
		if (version >= mNewestVersion) {
			return "<update available=\"0\"/>";
		}
		return "<update available=\"1\" version=\"" + mNewestVersion + "\" url=\"" + escape(mUpdateUrl) + "\"/>";
	}

	private void store(Share share, String lat, String lng, String alt, String acc) {
		share.lat = lat;
		share.lng = lng;
		share.alt = alt;
		share.acc = acc;
		share.timestamp = now();
	}

	private Share validShare(int id) {
		Share share = mShares.get(id);
		return share != null && now() < share.expires ? share : null;
	}

	private static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
			query.computeIfAbsent(key, k -> new ArrayList<String>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static List<String> all(Map<String, List<String>> query, String key) {
		List<String> values = query.get(key);
		return values != null ? values : new ArrayList<String>();
	}

	private static String first(Map<String, List<String>> query, String key) {
		List<String> values = all(query, key);
		return values.isEmpty() ? "0" : values.get(0);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		int newestVersion = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		String updateUrl = args.length > 2 ? args[2] : "http://localhost:" + port + "/download";
		double height = args.length > 3 ? Double.parseDouble(args[3]) : 0;
		new LocationServer(port, newestVersion, updateUrl, height).start();
		System.out.println("Location server stand-in listening on http://localhost:" + port + "/ (newest version " + newestVersion + ", height " + height + " m)");
	}
}
