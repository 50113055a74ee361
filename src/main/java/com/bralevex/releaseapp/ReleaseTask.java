/*
 * Runs one job picked by kind, casting payload to the type that job needs: a hot-update check, a
 * server accept loop, a toast on an export task's owner, or recreating a web client's activity.
 */
package com.bralevex.releaseapp;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;

public final class ReleaseTask implements Runnable {
	public final int kind;
	public final Object payload;
	public ReleaseTask(Object payload, int kind) { this.kind = kind; this.payload = payload; }
	@Override public final void run() {
		switch (kind) {
			case 0: try { ReleaseUtils.applyHotUpdate((Context) payload); } catch (Throwable t) {} break;
			// An accept error ends the loop, and a socket the executor rejects is closed instead
			// of handled.
			case 1: { LocalServer s = (LocalServer) payload; while (!s.stopped) { Socket c; try { c = s.serverSocket.accept(); } catch (IOException e) { break; } try { s.executor.execute(new ActionTask(s, c, 1)); } catch (Exception e) { LocalServer.closeQuietly(c); } } break; }
			case 2: ((MainActivity) ((ExportTask) payload).owner).showToast("没存上，换个方式再试一次"); break;
			default: try { ((ReleaseWebViewClient) payload).activity.recreate(); } catch (Throwable t) { ((ReleaseWebViewClient) payload).activity.finish(); }
		}
	}
}
