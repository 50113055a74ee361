/*
 * Runs the app with the diag resource package, whose assets carry diag.cfg. It checks that the
 * first start shows the self-check panel instead of a web view, and that the panel's button starts
 * the normal app in a new activity. It also checks that an uncaught exception on another thread
 * then shows the crash report page.
 */
package com.bralevex.releaseapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the self-check build, whose assets carry diag.cfg (target/releaseapp-diag.ap_). */
@RunWith(SelfCheckTest.DiagBuild.class)
public class SelfCheckTest {
    public static final class DiagBuild extends RobolectricTestRunner {
        public DiagBuild(Class<?> test) throws InitializationError { super(test); }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties p = super.getBuildSystemApiProperties();
            // Points Robolectric at the diag build's resource package instead of the default one.
            p.setProperty("android_resource_apk", "target/releaseapp-diag.ap_");
            return p;
        }
    }

    /**
     * Kept at class load and restored after each test, because the app installs its own default
     * handler.
     */
    static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @After public void down() { Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER); }

    static ViewGroup content(MainActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    @Test
    public void firstStartShowsTheSelfCheckThenItsButtonStartsTheApp() throws Exception {
        // Built directly rather than through Shell.start, since this screen starts with no web
        // view.
        Shell.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = Shell.controller.get();
        assertNull(a.webView);
        LinearLayout panel = (LinearLayout) content(a);
        assertTrue(((TextView) panel.getChildAt(0)).getText().toString().contains("组件自检版"));
        // The third child of the panel is the button that starts the app.
        panel.getChildAt(2).performClick();
        Shell.idle();
        MainActivity b = Shell.controller.get();
        // The button brings up a new activity instance.
        assertNotSame(a, b);
        Shell.waitForServer(b);
        assertNotNull(b.webView);

        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        Shell.idle();
        TextView report = (TextView) ((ScrollView) content(b)).getChildAt(0);
        assertTrue(report.getText().toString(), report.getText().toString().startsWith("释放法 · 崩溃原因页（自检版）"));
        assertTrue(report.getText().toString().contains("boom"));
    }
}
