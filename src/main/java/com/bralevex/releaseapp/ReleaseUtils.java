/*
 * Static helpers for a web shell app. The hot update fetches a manifest, downloads and checks each
 * listed file into web-hot.tmp, then renames that directory to web-hot and records the build under
 * "applied" in the hotweb preferences. getHotWebDir reads that record to decide whether web-hot is
 * served, and resetHotWeb moves it to "bad" so the same build is not fetched again. setCredentials
 * fills the account and password fields, from which basicAuthHeader builds a Basic Authorization
 * value. The calls built on openApiConnection share its timeouts and no-redirect setting, and the
 * rest covers Base64, SHA-256, stream reading and a crash report.
 */
package com.bralevex.releaseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReleaseUtils {
	/**
	 * Written by setCredentials and read by basicAuthHeader; volatile so a write on one thread is
	 * seen by readers on others.
	 */
	public static volatile String     account  = "";
	public static volatile String     password = "";
	/**
	 * Cache for readBaseUrl: null means not read yet, and empty means qa.cfg gave no base.
	 */
	public static volatile String     baseUrl  = null;   
	   
	      
	/**
	 * Returns with nothing changed when the manifest can't be fetched, lacks a build or files, or
	 * names a build that is built in, applied or marked bad, or whose rN is not newer. Otherwise
	 * it downloads every file into web-hot.tmp and renames it to web-hot only after all checks
	 * pass. Any failure deletes the temp directory and leaves the prefs untouched.
	 */
	public static void    applyHotUpdate(Context ctx) throws IOException, JSONException {
		SharedPreferences sp = ctx.getSharedPreferences("hotweb", Context.MODE_PRIVATE);
		String builtIn    = readBuildStamp(ctx);
		String applied    = sp.getString("applied", "");
		String bad        = sp.getString("bad", "");		
		String base = readBaseUrl(ctx);
		if (base.length() == 0) base = "https://hotweb.example";

		// The timestamp query makes each manifest request unique, so caches can't answer it.
		byte[] mb = httpGetBytes(base + "/hot/manifest.json?ts=" + System.currentTimeMillis());
		if (mb == null) return;
		JSONObject m = new JSONObject(new String(mb, "UTF-8"));
		String remote  = m.optString("build", "").trim();
		JSONArray  files = m.optJSONArray("files");
		if (remote.length() == 0 || files == null || files.length() == 0) return;

		if (remote.equals(builtIn) || remote.equals(applied) || remote.equals(bad)) return;
		int rR = parseBuildRevision(remote);
		// Example: remote r12 with built-in r10 and applied r11 goes on, since 12 > 11, but remote
		// r11 stops here. A remote without rN parses to -1 and skips this check.
		if (rR >= 0 && rR <= Math.max(parseBuildRevision(builtIn), parseBuildRevision(applied))) return;

		File tmp = new File(ctx.getFilesDir(), "web-hot.tmp");
		// Leftovers from an earlier attempt are cleared first; if they can't be removed, mkdirs
		// returns false and the update is skipped.
		deleteRecursively(tmp);
		if (!tmp.mkdirs()) return;

		try {
			boolean sawIndex = false;
			for (int i = 0; i < files.length(); i++) {
				JSONObject fe = files.getJSONObject(i);
				String p = fe.optString("p", "");
				long   n = fe.optLong("n", -1);
				String h = fe.optString("h", "").toLowerCase();
				// Each entry needs a relative path p with no backslash or "..". The optional n is
				// the exact byte size, and the optional h is lowercased and compared as a prefix
				// of the file's SHA-256 hex.
				if (p.length() <= 0 || p.indexOf('\\') >= 0 || p.startsWith("/") || p.indexOf("..") >= 0)
					throw new IOException("bad path");
				if (p.equals("index.html")) sawIndex = true;
				// index.html is fetched from the base root, not base/index.html, and the ?v=build
				// query ties every request to the manifest's build.
				byte[] b = httpGetBytes(p.equals("index.html")
					? base + "/?v=" + remote : base + "/" + p + "?v=" + remote);
				if (b == null) throw new IOException("missing " + p);
				if (n >= 0 && b.length != n) throw new IOException("size " + p);
				if (h.length() > 0 && !sha256Hex(b).startsWith(h)) throw new IOException("hash " + p);
				File out = new File(tmp, p);
				File parent = out.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("mkdir");
				FileOutputStream fos = new FileOutputStream(out);
				try { fos.write(b); } finally { try { fos.close(); } catch (IOException ig) {} }
			}
			if (!sawIndex) throw new IOException("no index");
			String html = new String(readAllBytes(new FileInputStream(new File(tmp, "index.html"))), "UTF-8");
			// The downloaded page must contain const WEB_BUILD = "<build>" for this same build, or
			// the whole set is discarded.
			if (html.indexOf("const WEB_BUILD = \"" + remote + "\"") < 0) throw new IOException("build stamp");

			File live = new File(ctx.getFilesDir(), "web-hot");
			// The old live copy is deleted first so renameTo can take its name.
			deleteRecursively(live);
			if (!tmp.renameTo(live)) throw new IOException("rename");
			// The build counts as applied only after the rename succeeds, and clearing bad lifts
			// any earlier reset.
			sp.edit().putString("applied", remote).remove("bad").apply();
		} catch (Throwable t) {
			deleteRecursively(tmp);
		}
	} 
	   
	/**
	 * Returns web-hot only when all of these hold: the WebView is major 85 or newer, an applied
	 * build is recorded, that build's revision is newer than the bundled stamp's (when both have
	 * rN), and web-hot/index.html exists. Any other case or exception gives null. Example: applied
	 * r12 with bundled r12 returns null, so the bundled assets are used.
	 */
	public static File    getHotWebDir(Context ctx) {
		try {
			if (isWebViewOutdated()) return null;
			SharedPreferences sp = ctx.getSharedPreferences("hotweb", Context.MODE_PRIVATE);
			String applied = sp.getString("applied", "");
			if (applied.length() == 0) return null;
			int rB = parseBuildRevision(applied), rA = parseBuildRevision(readBuildStamp(ctx));
			if (rB >= 0 && rA >= 0 && rB <= rA) return null;
			File live = new File(ctx.getFilesDir(), "web-hot");
			if (new File(live, "index.html").isFile()) return live;
		} catch (Throwable t) {}
		return null;
	}  
	   
	  
	/**
	 * Standard Base64 alphabet, indexed by 6-bit values.
	 */
	final static String b64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	  
	/**
	 * Each 3-byte group becomes a 24-bit int, split into four 6-bit indexes, and a short last
	 * group pads with '='. Example: the single byte 0x4D gives n = 0x4D0000 and indexes 19 and 16,
	 * so the output is "TQ==".
	 */
	public static String  base64Encode(byte[] in) {
		StringBuilder sb = new StringBuilder(((in.length + 2) / 3) * 4);
		for (int i = 0; i < in.length; i += 3) {
			boolean has1 = (i + 1) < in.length, has2 = (i + 2) < in.length;
			int b0 = in[i] & 0xff;
			int b1 = has1 ? in[i + 1] & 0xff : 0;
			int b2 = has2 ? in[i + 2] & 0xff : 0;
			int n = (b0 << 16) | (b1 << 8) | b2;
			sb.append(b64.charAt((n >> 18) & 63)).append(b64.charAt((n >> 12) & 63));
			sb.append(has1 ? b64.charAt((n >> 6) & 63) : '=');
			sb.append(has2 ? b64.charAt(n & 63) : '=');
		}
		return sb.toString();
	}   
	  
	  
	/**
	 * Trimmed contents of assets/web/build.txt; empty when missing or unreadable, which parses to
	 * revision -1.
	 */
	public static String  readBuildStamp(Context c) {
		try { return new String(readAllBytes(c.getAssets().open("web/build.txt")), "UTF-8").trim(); }
		catch (Throwable t) { return ""; }
	} 
	/**
	 * Uses the first line starting with base= in assets/qa.cfg and strips trailing slashes, so
	 * "base= a/b//" gives "a/b". The result, or empty on any error, is cached in baseUrl so later
	 * calls skip the asset read.
	 */
	public static String readBaseUrl(Context c) {
		String v = baseUrl;
		if (v == null) {
			InputStream in = null;
			try {
				in = c.getAssets().open("qa.cfg");
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int r; (r = in.read(b)) > 0; ) bo.write(b, 0, r);
				v = "";
				for (String ln : new String(bo.toByteArray(), "UTF-8").split("\n")) {
					ln = ln.trim();
					if (ln.startsWith("base=")) { v = ln.substring(5).trim(); while (v.endsWith("/")) v = v.substring(0, v.length() - 1); break; }
				}
			} catch (Throwable t) { v = ""; } finally { try { if (in != null) in.close(); } catch (Throwable ig) {} }
			baseUrl = v;
		}
		return v;
	}
	/**
	 * Takes the first "r" followed by digits anywhere in v, so "2.1-r37" gives 37. No match, null,
	 * or a number too large for int gives -1.
	 */
	public static int parseBuildRevision(String v) {
		try { Matcher m = Pattern.compile("r(\\d+)").matcher(v == null ? "" : v);
			if (m.find()) return Integer.parseInt(m.group(1)); } catch (Throwable t) {}
		return -1;
	} 
	   
	  
	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory; individual failures are ignored.
	 */
	public static void    deleteRecursively(File f) {
		if (f == null || !f.exists()) return;
		File[] cs = f.listFiles();
		if (cs != null) for (int i = 0; i < cs.length; i++) deleteRecursively(cs[i]);
		f.delete();
	} 
	/**
	 * Adding 0.5 before truncation rounds to nearest: 10 dp at density 2.625 gives 26.25 + 0.5,
	 * which is 26.
	 */
	public static int     dpToPx(Context ctx, int dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}   
	  
	/**
	 * Returns the body only for status 200 and null for any other status; connect or read errors
	 * still throw. Caching is off, so each call goes to the network.
	 */
	public static byte[]  httpGetBytes(String url) throws IOException {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(6000);
			c.setReadTimeout(15000);
			c.setUseCaches(false);
			c.setRequestProperty("User-Agent", "ReleaseShell/1.0");
			if (c.getResponseCode() != 200) return null;
			return readAllBytes(c.getInputStream());
		} finally { if (c != null) c.disconnect(); }
	} 
	       
	  
	/**
	 * Null unless both account and password are non-empty; otherwise "Basic " followed by Base64
	 * of account:password encoded as UTF-8.
	 */
	public static String  basicAuthHeader() {
		String u = account.length() > 0 ? account : "";
		String p = account.length() > 0 ? password : "";
		if (u.length() == 0 || p.length() == 0) return null;
		try { return "Basic " + base64Encode((u + ":" + p).getBytes("UTF-8")); } catch (Exception e) { return null; }
	} 
	// True when the WebView is older than major version 85, or its version can't be read.
	public static boolean isWebViewOutdated() {
		try {
			// WebView.getCurrentWebViewPackage exists only from API 26, so older systems count as
			// outdated.
			if (Build.VERSION.SDK_INT < 26) return true;
			PackageInfo pi = WebView.getCurrentWebViewPackage();
			if (pi == null || pi.versionName == null) return true;
			String vn = pi.versionName; int dot = vn.indexOf('.');
			// Only the part before the first dot is parsed, so "120.0.6099.43" gives 120.
			vn = dot > 0 ? vn.substring(0, dot) : vn;
			return Integer.parseInt(vn.trim()) < 85;
		} catch (Throwable t) { return true; }
	}
	/**
	 * After this, getHotWebDir returns null because applied is gone, and applyHotUpdate skips the
	 * same build because it is now in bad.
	 */
	public static void    resetHotWeb(MainActivity a) {
		try {
			SharedPreferences sp = a.getSharedPreferences("hotweb", Context.MODE_PRIVATE);
			String applied = sp.getString("applied", "");
			sp.edit().putString("bad", applied).remove("applied").apply();
			deleteRecursively(new File(a.getFilesDir(), "web-hot"));
			deleteRecursively(new File(a.getFilesDir(), "web-hot.tmp"));
		} catch (Throwable ignored) {}
	} 
	  
	// Sends a WebDAV MKCOL request over a raw socket; returns the status code, or 0 if it can't be read.
	public static int     webDavMkcol(String dirUrl, String authHeader) throws IOException {
		URL u = new URL(dirUrl);
		// getFile keeps any query string; a trailing slash is added because MKCOL targets a
		// collection.
		String path = u.getFile();
		if (!path.endsWith("/")) path += "/";
		// The Host header includes the port only when the URL names one.
		String port = u.getPort() > 0 ? u.getHost() + ":" + u.getPort() : u.getHost();
		String req = "MKCOL " + path + " HTTP/1.1\r\nHost: " + port + "\r\n"
			+ "User-Agent: ReleaseMethod-shell/1\r\nConnection: close\r\n"
			+ "Authorization: " + authHeader + "\r\nContent-Length: 0\r\n\r\n";
		boolean tls = "https".equalsIgnoreCase(u.getProtocol());
		// getPort is -1 when the URL has no port, so 443 or 80 is used.
		int p = u.getPort() >= 0 ? u.getPort() : (tls ? 443 : 80);
		// A TLS socket connects inside createSocket without the 10-second connect timeout that the
		// plain socket gets.
		Socket s = tls ? SSLSocketFactory.getDefault().createSocket(u.getHost(), p)
			: new Socket(); if (!tls) s.connect(new InetSocketAddress(u.getHost(), p), 10000);
		try {
			s.setSoTimeout(20000);
			// A plain SSLSocket does not check the host name, so verify it before sending credentials.
			if (tls && !HttpsURLConnection.getDefaultHostnameVerifier().verify(u.getHost(), ((SSLSocket) s).getSession()))
				throw new SSLPeerUnverifiedException("host name mismatch");
			s.getOutputStream().write(req.getBytes("US-ASCII")); s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			int ch;
			ByteArrayOutputStream lb = new ByteArrayOutputStream();
			// Reads at most 4096 bytes up to the first newline, which is the status line;
			// "HTTP/1.1 201 Created" yields 201.
			for (int i = 0; i < 4096 && (ch = in.read()) >= 0; i++) { lb.write(ch); if (ch == '\n') break; }
			String[] p2 = new String(lb.toByteArray(), "US-ASCII").trim().split(" ");
			if (p2.length >= 2 && p2[0].startsWith("HTTP/")) { try { return Integer.parseInt(p2[1]); } catch (Exception e) {} }
			return 0;
		} finally { try { s.close(); } catch (Exception ignored) {} }
	} 
	/**
	 * Puts a dash in place of null or empty values in the crash report.
	 */
	public static String  orDash(String s) { return s == null || s.length() == 0 ? "—" : s; } 

	/**
	 * Redirects are not followed, so callers see 3xx codes themselves, and getGainBook rejects
	 * them.
	 */
	public static HttpURLConnection openApiConnection(String url) throws IOException {   
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();  
		c.setConnectTimeout(10000);  
		c.setReadTimeout(20000);  
		c.setInstanceFollowRedirects(false);  
		c.setRequestProperty("Accept", "application/json, application/octet-stream, */*");  
		return c;  
	}   
	   
	/**
	 * Sends the JSON as UTF-8 with a fixed length and returns the status code without reading the
	 * response body.
	 */
	public static int     postChannelStats(String json) throws IOException {  
		HttpURLConnection c = openApiConnection("https://your-env-id.service.tcloudbase.com/channel-stats");  
		try {  
			byte[] body = json.getBytes("UTF-8");  
			c.setRequestMethod("POST");  
			c.setDoOutput(true); 
			c.setFixedLengthStreamingMode(body.length);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");  
			c.setRequestProperty("User-Agent", "ReleaseMethod-shell/1");  
			OutputStream os = c.getOutputStream();  
			os.write(body);  
			os.flush();  
			os.close();  
			return c.getResponseCode();  
		} finally {  
			c.disconnect();  
		}  
	}   
	   
	/**
	 * Uploads body with the given Authorization value to the fixed gain-book path and returns the
	 * status code.
	 */
	public static int     putGainBook(String auth, byte[] body) throws IOException {  
		HttpURLConnection c = openApiConnection("https://dav.jianguoyun.com/dav/release-method/gain-book.txt");  
		try {  
			c.setRequestMethod("PUT");  
			c.setRequestProperty("Authorization", auth);  
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(body.length);
			c.setRequestProperty("Content-Type", "application/octet-stream");  
			OutputStream os = c.getOutputStream();  
			os.write(body);  
			os.flush();  
			os.close();  
			return c.getResponseCode();  
		} finally {  
			c.disconnect();  
		}  
	}   
	  
	/**
	 * Reads until read returns a non-positive count and closes the stream even on error;
	 * available() only sizes the first buffer.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {  
		try {  
			ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(in.available(), 8192));  
			byte[] b = new byte[16384];  
			int n;  
			while ((n = in.read(b)) > 0) bos.write(b, 0, n);  
			return bos.toByteArray();  
		} finally {  
			try { in.close(); } catch (IOException ignored) {}  
		}  
	}  
	/**
	 * Refuses redirects, any status other than 200, and bodies over 4194304 bytes. Every failure,
	 * checked or not, goes out through rethrowUnchecked, so the method declares no exceptions.
	 */
	public static byte[] getGainBook(String auth) {
		try {  
			HttpURLConnection c = openApiConnection("https://dav.jianguoyun.com/dav/release-method/gain-book.txt");  
			try {
				c.setRequestProperty("Authorization", auth);
				int code = c.getResponseCode();
				if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
					throw new Exception("云端把地址跳到了别处（HTTP " + code + "），为安全不跟跳");
				if (code != 200) throw new Exception("云端回了 HTTP " + code);
				InputStream in = c.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				long total = 0;
				for (int n; (n = in.read(b)) > 0; ) {
					total += n;
					// The total is checked before each write, so no more than the limit is ever
					// buffered.
					if (total > 4194304L)
						throw new Exception("内容超出上限 " + 4194304L + " 字节");
					bos.write(b, 0, n);
				}
				in.close();
				return bos.toByteArray();
			} finally { c.disconnect(); }  
			} catch (Throwable t) { 
			throw rethrowUnchecked(t);
			}
	}  
	  
	/**
	 * Maps null to empty and trims both values. With no account the password is cleared too, so
	 * basicAuthHeader then returns null.
	 */
	public static void    setCredentials(String user, String pass) { 
		account = user == null ? "" : user.trim();
		password = pass == null ? "" : pass.trim();
		if (account.length() == 0) password = "";
	}   
	  
	  
	/**
	 * Lowercase hex, two digits per byte, 64 characters in all. It returns empty if SHA-256 is
	 * unavailable, which makes every non-empty hash check in applyHotUpdate fail.
	 */
	public static String  sha256Hex(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (int i = 0; i < d.length; i++) { sb.append(Character.forDigit((d[i] >> 4) & 15, 16)); sb.append(Character.forDigit(d[i] & 15, 16)); }
			return sb.toString();
		} catch (Exception e) { return ""; }
	} 
	  
	/**
	 * Collects device, app and WebView versions, the throwable's class, message and first 12 stack
	 * lines, and the tail of crash-log.txt into one text shown through an ActionTask. A null
	 * throwable is reported as such and has no stack section.
	 */
	public static void    buildCrashReport(MainActivity activity, Throwable e) {
		StringBuilder sb = new StringBuilder(800);
		sb.append("释放法 · 崩溃原因页（自检版）\n")
		  .append("把这一整屏截图发回即可，不用做别的。\n\n")
		  .append("── 这台机器 ──\n")
		  .append("机型：").append(orDash(Build.MANUFACTURER)).append(' ').append(orDash(Build.MODEL)).append('\n')
		  .append("系统：Android ").append(orDash(Build.VERSION.RELEASE)).append("（API ").append(Build.VERSION.SDK_INT).append("）\n")
		  .append("品牌版本：").append(orDash(Build.DISPLAY)).append('\n')
		  .append("App：");
		String versionName = "?";
		try { versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Throwable t) {}
		sb.append(versionName).append("（code ");
		int versionCode = -1;
		try { versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; } catch (Throwable t) {}
		sb.append(versionCode).append("）\n")
		  .append("WebView：").append(webViewVersion()).append("\n\n")
		  .append("── 崩在哪 ──\n")
		  .append("类型：").append(e == null ? "（空）" : e.getClass().getName()).append('\n')
		  .append("消息：").append(e != null ? orDash(e.getMessage()) : "（空）").append("\n\n");
		if (e != null) {
			sb.append("── 栈（前 12 行）──\n");
			String st = Log.getStackTraceString(e); String[] ls = st.split("\n");
			for (int i = 0; i < ls.length && i < 12; i++) sb.append(ls[i]).append('\n');
			sb.append('\n');
		}
		// Tail (last 4000 bytes) of the crash log written by a previous run
		String last;
		File lf = new File(activity.getFilesDir(), "crash-log.txt");
		try {
			if (!lf.isFile()) { last = ""; } else {
				RandomAccessFile r = new RandomAccessFile(lf, "r"); try {
					// Example: a 10000-byte log seeks to 6000 and reads 4000 bytes, while a
					// shorter file is read whole. The cut can split a multi-byte UTF-8 character.
					long len = r.length(), off = len > 4000 ? len - 4000 : 0;
					r.seek(off); byte[] bb = new byte[(int) (len - off)]; r.readFully(bb);
					last = new String(bb, "UTF-8");
				} finally { try { r.close(); } catch (Throwable ig) {} }
			}
		} catch (Throwable t) { last = "（读不出来：" + t.getClass().getSimpleName() + "）"; }
		sb.append("── 上一次落盘的 crash-log ──\n").append(last.length() == 0 ? "（还没有，这一次是第一次）\n" : last).append('\n');
		// Show the report on the UI thread, or right here if that can't be scheduled
		final String text = sb.toString();
		Runnable show = new ActionTask(activity, text);
		try { activity.runOnUiThread(show); } catch (Throwable t) { show.run(); }
	} 
	/**
	 * Package name and version of the active WebView provider, or a fallback message when there is
	 * none or the call throws.
	 */
	public static String  webViewVersion() {
		try {
			PackageInfo pi = WebView.getCurrentWebViewPackage();
			return pi == null ? "取不到（WebView 组件可能被停用/损坏）" : pi.packageName + " " + (pi.versionName == null ? "?" : pi.versionName);
		} catch (Throwable t) { return "取不到：" + t.getClass().getSimpleName(); }
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
