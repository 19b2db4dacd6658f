// Stand-in for the fusion server (account login and app update check) on loopback: answers from what
// each request carries and serves update files from a folder, with Range support.
package com.valrovan.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FusionServer implements HttpHandler {
	public static final String SETTINGS = "src/main/assets/lnfusion_config.properties";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final File mFolder;
	private volatile String[] mOffer;

	/** Port 0 picks a free port. */
	public FusionServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(mExecutor);
		mFolder = Files.createTempDirectory("fusion-files").toFile();
	}

	/** A server on the port of ln_host in the settings file (run from the project folder). */
	public static FusionServer fromSettings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(SETTINGS)) {
			p.load(in);
		}
		return new FusionServer(URI.create(p.getProperty("ln_host")).getPort());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Update files go here; offer() and /files/ name them relative to it. */
	public File getFolder() {
		return mFolder;
	}

	/** The update /update/check offers from now on; fullFileName may be null. updateType null offers none. */
	public void offer(String updateType, String isForce, String isConfirm, String fileName, String fullFileName) {
		mOffer = updateType == null ? null : new String[] {updateType, isForce, isConfirm, fileName, fullFileName};
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean post = "POST".equals(ex.getRequestMethod());
			if (post && path.equals("/login")) {
				login(ex);
			} else if (post && path.equals("/update/check")) {
				check(ex);
			} else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
				file(ex, path.substring("/files/".length()));
			} else {
				send(ex, 404, "{\"error\":\"not found\"}");
			}
		} catch (RuntimeException | IOException e) {
			// a bad request body, or an offered file that is missing
			if (ex.getResponseCode() == -1) {
				send(ex, e instanceof IOException ? 500 : 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
			}
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex) throws IOException {
		JsonObject in = JsonParser.parseString(body(ex)).getAsJsonObject();
		if (!in.has("account") || in.get("account").getAsString().isEmpty()) {
			send(ex, 400, "{\"error\":\"account missing\"}");
			return;
		}
		JsonObject out = new JsonObject();
		out.add("account", in.get("account"));
		out.add("union_uid", in.get("union_uid"));
		String seed = in.toString() + UUID.randomUUID();
		out.addProperty("login_token", UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
		send(ex, 200, out.toString());
	}

	private void check(HttpExchange ex) throws IOException {
		JsonParser.parseString(body(ex)).getAsJsonObject();
		String[] o = mOffer;
		JsonObject data = new JsonObject();
		if (o == null) {
			data.addProperty("update_type", "0");
			data.addProperty("is_force", "0");
		} else {
			File f = inFolder(o[3]);
			data.addProperty("update_type", o[0]);
			data.addProperty("is_force", o[1]);
			data.addProperty("is_confirm", o[2]);
			data.addProperty("md5", md5(f));
			data.addProperty("url", url(o[3]));
			data.addProperty("length", f.length());
			data.addProperty("title", "新版本");
			data.addProperty("remark", "修复已知问题");
			if (o[4] != null) {
				data.addProperty("full_url", url(o[4]));
				data.addProperty("full_md5", md5(inFolder(o[4])));
			}
		}
		JsonObject out = new JsonObject();
		out.add("data", data);
		send(ex, 200, out.toString());
	}

	private void file(HttpExchange ex, String name) throws IOException {
		File f = inFolder(name);
		if (f == null || !f.isFile()) {
			send(ex, 404, "{\"error\":\"no such file\"}");
			return;
		}
		long length = f.length();
		long start = 0;
		boolean partial = false;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.find()) {
			start = Long.parseLong(m.group(1));
			partial = true;
			if (start >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(ex, 416, "");
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(partial ? 206 : 200, length - start == 0 ? -1 : length - start);
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.skip(start);
			in.transferTo(out);
		}
	}

	/** The file of that name under the folder, or null for a path leading outside it. */
	private File inFolder(String name) throws IOException {
		File f = new File(mFolder, name).getCanonicalFile();
		return f.toPath().startsWith(mFolder.getCanonicalFile().toPath()) && !f.equals(mFolder.getCanonicalFile()) ? f : null;
	}

	private String url(String name) {
		return "http://127.0.0.1:" + getPort() + "/files/" + name;
	}

	private static String md5(File f) throws IOException {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
			return String.format("%032x", new java.math.BigInteger(1, d));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			ex.getResponseBody().write(b);
		}
	}
}
