/*
 * Records a startup failure together with the device, the Android release and API level, and the
 * overlay permission state. The text goes under startupFailure in PetStore's preferences and is
 * also logged at error level. clear removes that key.
 */
package cn.zaltavik.doraemon;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

final class StartupDiagnostics {
    private StartupDiagnostics() { }

    static void record(Context context, String phase, Throwable failure) {
        String detail = StartupFailure.describe(phase, Build.MANUFACTURER + " " + Build.MODEL
                + " / Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT,
                Settings.canDrawOverlays(context), failure);
        // Only the latest failure is kept, because each record overwrites the same key.
        new PetStore(context).prefs.edit().putString("startupFailure", detail).apply();
        Log.e("DoraemonPet", detail);
    }

    static void clear(Context context) {
        new PetStore(context).prefs.edit().remove("startupFailure").apply();
    }
}
