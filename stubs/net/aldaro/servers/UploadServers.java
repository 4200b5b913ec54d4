/*
 * Working replacement of the Strava and TrainingPeaks servers, for tests and runs by hand: one
 * HTTP server on 127.0.0.1 (an ephemeral port) that serves Strava under /strava and TrainingPeaks
 * under /trainingpeaks. Point the app's base-address preferences at getStravaUrl() and
 * getTrainingPeaksUrl() (both the OAuth and the API address for TrainingPeaks).
 * Per service:
 *   GET  .../oauth/authorize  redirects at once to redirect_uri with a new code (no sign-in page);
 *   POST .../oauth/token      form grant_type=authorization_code (code) or refresh_token
 *                             (refresh_token): new access and refresh tokens, 400 for an unknown
 *                             or used code or refresh token;
 *   POST the upload path      (Strava /api/v3/uploads multipart with a "file" part, TrainingPeaks
 *                             /v1/file JSON with Base64 "Data"): 401 unless the Bearer token is
 *                             one it issued; keeps the file's bytes and answers with an id.
 * Tests start it in their JVM (new UploadServers(), stop()); main() starts it by hand.
 */
package net.aldaro.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServers {

	public static class Service {
		private final String uploadPath;
		private final Set<String> codes = ConcurrentHashMap.newKeySet();
		public final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
		public final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
		/** The uploaded files, in order; an upload's id is its index + 1. */
		public final List<byte[]> uploads = new CopyOnWriteArrayList<>();

		Service(String uploadPath) {
			this.uploadPath = uploadPath;
		}

		/** Issues an access and a refresh token, as a sign-in would. */
		public String[] issueTokens() {
			String[] tokens = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
			accessTokens.add(tokens[0]);
			refreshTokens.add(tokens[1]);
			return tokens;
		}
	}

	public final Service strava = new Service("/api/v3/uploads");
	public final Service trainingPeaks = new Service("/v1/file");

	private final HttpServer server;
	private final ObjectMapper json = new ObjectMapper();

	public UploadServers() throws IOException {
		// Listens only on the loopback address at a port the system picks, unlike the real
		// services' fixed hosts, so each instance's URLs must be read from getStravaUrl and
		// getTrainingPeaksUrl after it starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/strava/", exchange -> handle(exchange, strava));
		server.createContext("/trainingpeaks/", exchange -> handle(exchange, trainingPeaks));
		server.start();
	}

	public String getStravaUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/strava";
	}

	public String getTrainingPeaksUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/trainingpeaks";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange, Service service) throws IOException {
		try {
			String context = exchange.getHttpContext().getPath();
			// The services differ in case (/OAuth/Authorize): paths are compared in lower case.
			String path = exchange.getRequestURI().getPath().substring(context.length() - 1).toLowerCase();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.equals("/oauth/authorize")) {
				String code = UUID.randomUUID().toString();
				service.codes.add(code);
				String redirect = parseForm(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
				exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
				exchange.sendResponseHeaders(302, -1);
			} else if (path.equals("/oauth/token")) {
				Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
				// A refresh token is spent when used, but the access token issued with it stays in
				// accessTokens, so unlike the real services, whose access tokens expire, every
				// access token ever issued keeps passing the upload check; expires_in is only
				// reported.
				boolean known = "authorization_code".equals(form.get("grant_type")) && service.codes.remove(form.get("code"))
						|| "refresh_token".equals(form.get("grant_type")) && service.refreshTokens.remove(form.get("refresh_token"));
				if (known) {
					String[] tokens = service.issueTokens();
					send(exchange, 200, Map.of("access_token", tokens[0], "refresh_token", tokens[1], "token_type", "Bearer", "expires_in", 3600));
				} else {
					send(exchange, 400, Map.of("error", "invalid_grant"));
				}
			} else if (path.equals(service.uploadPath) && exchange.getRequestMethod().equals("POST")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization == null || !service.accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
					send(exchange, 401, Map.of("message", "Authorization Error"));
					return;
				}
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				if (contentType.startsWith("multipart/")) {
					service.uploads.add(multipartFile(body, contentType.replaceFirst(".*boundary=", "")));
					send(exchange, 201, Map.of("id", service.uploads.size(), "status", "Your activity is still being processed."));
				} else {
					String data = json.readTree(body).get("Data").asText();
					service.uploads.add(Base64.getMimeDecoder().decode(data));
					send(exchange, 200, List.of(Map.of("Id", service.uploads.size())));
				}
			} else {
				send(exchange, 404, Map.of("error", "not found"));
			}
		} finally {
			exchange.close();
		}
	}

	/** The bytes of the part named "file"; ISO-8859-1 keeps one char per byte. */
	private static byte[] multipartFile(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		// Unlike a full multipart parser, this takes the bytes from the first blank line after the
		// first name="file" up to the next boundary, ignoring that part's headers and every other
		// part.
		int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
		int end = text.indexOf("\r\n--" + boundary, start);
		return Arrays.copyOfRange(body, start, end);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private void send(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = json.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	public static void main(String[] args) throws IOException {
		UploadServers servers = new UploadServers();
		System.out.println("Strava: " + servers.getStravaUrl());
		System.out.println("TrainingPeaks: " + servers.getTrainingPeaksUrl());
	}
}
