/*
 * Builds a failure report with the phase, the device text and the overlay permission each on its
 * own line. The full stack trace follows, captured through a StringWriter.
 */
package cn.zaltavik.doraemon;

import java.io.PrintWriter;
import java.io.StringWriter;

final class StartupFailure {
    private StartupFailure() { }

    static String describe(String phase, String environment, boolean overlayGranted, Throwable failure) {
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        return "启动阶段：" + phase + "\n设备：" + environment
                + "\n悬浮窗：" + (overlayGranted ? "已授权" : "未授权") + "\n" + trace;
    }
}
