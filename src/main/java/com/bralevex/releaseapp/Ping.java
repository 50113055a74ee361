/*
 * Builds and sends anonymous usage events as JSON, but only while ReleaseUtils.readBaseUrl returns
 * an empty string. Each public event method funnels into fire, which reads or creates the install
 * id and starts a PingSender thread; that thread calls body to build the payload and
 * ReleaseUtils.postChannelStats to send it. kick starts a first-report task while the done flag is
 * unset. Calls share the static session start time and the "ping" preferences holding the install
 * id, the mine flag and its note. Exceptions are swallowed on every path.
 */
package com.bralevex.releaseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 发送渠道统计事件。
 *
 * 行为说明：
 * - 已配置更新源地址时不上报
 * - iid 是随机生成的匿名 id，用于去重
 * - 渠道标识是代码里写死的常量 CHANNEL
 * - 全程静默、失败吞掉
 */
public class Ping {

    // 心跳间隔（毫秒）：5分钟
    static final long HB_MS = 300000L;
    // SharedPreferences 文件名与键
    private static final String PREF = "ping";
    private static final String KEY_IID = "iid";
    private static final String KEY_DONE = "done";
    /**
     * setMine writes the note under KEY_MINE + "_note", the same "mine_note" key that body reads
     * back by its literal name.
     */
    private static final String KEY_MINE = "mine";

    // 云端统计端点
    private static final String ENDPOINT = "https://stats.example/channel-stats";

    // 统计渠道
    static final String CHANNEL_NAME = "直接分享";
    /**
     * Sent as the "ch" field of every event, next to CHANNEL_NAME as "chname".
     */
    static final String CHANNEL = "direct";

    // 本次会话开始时间，用来算时长
    private static long tStart = 0;

    // 后台发事件的公共入口：能发就发，发不动无声退出。
    private static void fire(Context ctx, String op, long dur, String val) {
        // The base-URL check and the iid lookup run on the caller's thread; the iid lookup may
        // write preferences on first use. JSON building and the network call move to a new thread.
        // A null val is sent on as empty, which body then leaves out.
        try {
            if (ReleaseUtils.readBaseUrl(ctx).length() > 0) return;
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            final String iid = iid(sp);
            final String v = val == null ? "" : val;
            new Thread(new PingSender(ctx, iid, op, dur, v)).start();
        } catch (Throwable ignore) {}
    }

    // 首次上报：还没标记 done 时在后台线程里发一次。
    public static void kick(Context ctx) {
        // Unlike fire, it starts a thread only while KEY_DONE is false; this method never sets
        // that flag itself.
        try {
            if (ReleaseUtils.readBaseUrl(ctx).length() > 0) return;
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            final String iid = iid(sp);
            if (!sp.getBoolean(KEY_DONE, false)) {
                new Thread(new ExportTask(ctx, iid, sp)).start();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Runs on the PingSender thread. The catch falls through to toString, so any fields added
     * before an exception are still sent. op, dur and val are left out when empty or negative.
     */
    static String body(Context ctx, String iid, String op, long dur, String val) {
        JSONObject b = new JSONObject();
        try {
            if (op != null && op.length() > 0) b.put("op", op);
            b.put("ch", CHANNEL);
            b.put("chname", CHANNEL_NAME);
            b.put("iid", iid);
            b.put("v", versionName(ctx));
            String osv = Build.VERSION.RELEASE;
            b.put("os", osv == null ? "" : osv);
            String model = Build.MODEL;
            b.put("m", model != null ? model : "");
            // Events pass -1 to leave dur out; session_end always passes 0 or more.
            if (dur >= 0) b.put("dur", dur);
            if (val != null && val.length() > 0) b.put("val", val);

            // ─── 环境上下文 ───
            b.put("src", "app");
            b.put("lang", Locale.getDefault().getLanguage());
            b.put("tz", TimeZone.getDefault().getID());
            // The offset in hours at the current instant, daylight saving included: 19800000 ms
            // gives 5.5 and -18000000 gives -5.0.
            b.put("tzo", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0);

            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            b.put("scr", dm.widthPixels + "x" + dm.heightPixels);
            // Density is rounded to two decimals: 2.625 gives Math.round(262.5) = 263, then 2.63.
            b.put("dpr", Math.round(dm.density * 100) / 100.0);

            b.put("dark", (ctx.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES ? 1 : 0);

            String net = netType(ctx);
            if (net != null) b.put("net", net);

            // 标记为自用的设备带上 mine 和备注
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // The note defaults to the same label that JsBridge.stMine and setMine use for a null
            // one.
            if (sp.getBoolean(KEY_MINE, false)) {
                b.put("mine", 1);
                b.put("note", sp.getString("mine_note", "本机"));
            }
        } catch (Throwable ignore) {}
        return b.toString();
    }

    // ---- 各类事件的上报入口 ----

    /** 开始一次会话 */
    public static void sessionStart(Context ctx) {
        // tStart is static, so one session at a time is tracked per process.
        tStart = System.currentTimeMillis();
        fire(ctx, "session_start", -1, "");
    }

    /** 会话结束，算时长 */
    public static void sessionEnd(Context ctx) {
        // Without a preceding sessionStart, tStart is 0 and dur is 0; the reset means a second
        // sessionEnd also reports 0. Example: start at 1000 ms and end at 61000 gives dur 60000.
        // Math.max keeps a clock step backwards from sending a negative value.
        long d = tStart > 0 ? System.currentTimeMillis() - tStart : 0;
        tStart = 0;
        fire(ctx, "session_end", Math.max(d, 0), "");
    }

    /** 心跳事件 */
    public static void heartbeat(Context ctx) {
        fire(ctx, "heartbeat", -1, "");
    }

    /** 切换页卡 */
    public static void tabView(Context ctx, String page) { fire(ctx, "tab_view", -1, page); }

    /** 搜索 */
    public static void searched(Context ctx) { fire(ctx, "search", -1, ""); }

    /** 添加一条记录 */
    public static void recordAdd(Context ctx, String src) { fire(ctx, "record_add", -1, src); }

    /** 流程完成 */
    public static void flowDone(Context ctx) { fire(ctx, "flow_done", -1, ""); }

    /** 流程中途退出 */
    public static void flowQuit(Context ctx) { fire(ctx, "flow_quit", -1, ""); }

    /** 流程到达第 N 步 */
    public static void flowStep(Context ctx, int idx) { fire(ctx, "flow_step", -1, String.valueOf(idx)); }

    /** 设置项变化 */
    public static void settingSet(Context ctx, String k) { fire(ctx, "settings_set", -1, k); }

    /** 切换透镜 */
    public static void lensSet(Context ctx, String name) { fire(ctx, "lens_set", -1, name); }

    /** 导入 */
    public static void imported(Context ctx, String mode) { fire(ctx, "import", -1, mode); }

    /** 导出 */
    public static void exported(Context ctx, String mode) { fire(ctx, "export", -1, mode); }

    /** 同步 */
    public static void synced(Context ctx, String kind) { fire(ctx, "sync", -1, kind); }

    /** 意外出错：val 为出错位置 */
    public static void errored(Context ctx, String where) { fire(ctx, "error", -1, where); }

    /** 自定义事件：事件名为空时不发 */
    public static void ev(Context ctx, String name, String val) {
        // An event with a null or empty name is dropped; a null value is sent as empty.
        if (name != null && name.length() != 0) {
            fire(ctx, name, -1, val == null ? "" : val);
        }
    }

    // 网络类型（wifi/mobile 等），未连接时为 null
    private static String netType(Context ctx) {
        try {
            // No service, no active network or a disconnected one yields null, so body skips
            // "net". Locale.US lowercasing turns "WIFI" into "wifi" whatever the device locale.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected() || ni.getTypeName() == null) return null;
            return ni.getTypeName().toLowerCase(Locale.US);
        } catch (Throwable t) {
            return null;
        }
    }

    // 取已有 iid；没有就随机生一个并写回 SharedPreferences（随机串，不带个人标识）
    private static String iid(SharedPreferences sp) {
        // An empty stored value is treated like a missing one. apply() updates the in-memory
        // preferences at once, so later calls in the same process reuse the new UUID.
        String iid = sp.getString(KEY_IID, "");
        if (iid == null || iid.length() == 0) {
            iid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_IID, iid).apply();
        }
        return iid;
    }

    /**
     * Only NameNotFoundException is caught here; other exceptions propagate to the catch in body.
     */
    private static String versionName(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            String name = pm.getPackageInfo(pkg, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 标记本机为自用设备。
     * <p>打上之后所有上报自动带 mine=1 和备注。
     */
    public static void setMine(Context ctx, boolean on, String note) {
        // A null note is stored as the default label. Turning the flag off still writes the note,
        // but body reads the note only while KEY_MINE is true.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_MINE, on).putString(KEY_MINE + "_note",
                    note == null ? "本机" : note).apply();
        } catch (Throwable ignore) {}
    }
}
