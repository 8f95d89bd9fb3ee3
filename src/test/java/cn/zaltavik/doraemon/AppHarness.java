/*
 * Base for the Robolectric tests. Each test opens MainActivity from the launcher intent, taps
 * views found by their text or hint, and passes the service intent the screen sent to one
 * PetService controller, then runs the main looper so posted work completes. Shared fields hold
 * the activity and service controllers, the current service and an optional local weather stub,
 * and stopAll releases the last two after each test. Helpers read overlay windows from the shadow
 * window manager and send touches placed at fractions of a view's size.
 */
package cn.zaltavik.doraemon;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import weather.WeatherServiceStub;

/** Opens the app as the launcher does and hands the service intents it sends on to PetService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final PetStore store = new PetStore(app);
    ActivityController<MainActivity> screenRun;
    ServiceController<PetService> petRun;
    PetService pet;
    WeatherServiceStub weather;

    @Before public void grantOverlay() {
        // Every test starts with the overlay permission granted; a test that needs it missing
        // turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void stopAll() {
        // Either may be null when a test never starts the pet or the stub. Tests that destroy the
        // service themselves also set petRun to null.
        if (petRun != null) petRun.destroy();
        if (weather != null) weather.close();
    }

    void weatherStub() throws Exception {
        weather = new WeatherServiceStub();
        // Both geocoding and forecast requests are sent to the stub's single address.
        WeatherClient.geocodingAddress = WeatherClient.forecastAddress = weather.address();
    }

    MainActivity open() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and visible, so the screen's views exist before any
        // click. The controller is kept for screen() and recreate.
        return (screenRun = Robolectric.buildActivity(MainActivity.class, launcher).setup()).get();
    }

    View screen() {
        return screenRun.get().getWindow().getDecorView();
    }

    /** Taps a main screen button and hands the service intent it sent to PetService. */
    PetService startPet(String button) {
        // The screen is opened only once; later calls reuse the same activity.
        if (screenRun == null) open();
        click(screen(), button);
        return handOn();
    }

    PetService handOn() {
        // Takes the next started-service intent not yet consumed, and fails if the tap sent none.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service intent", intent);
        // The controller is built once from the first intent and then reused, so later intents
        // arrive at the same service instance as further start commands.
        if (petRun == null) petRun = Robolectric.buildService(PetService.class, intent).create();
        petRun.withIntent(intent).startCommand(0, 1);
        // Runs whatever the service posted to the main thread during onStartCommand.
        idle(0);
        return pet = petRun.get();
    }

    /** The weather card's status line, which follows its query button. */
    TextView weatherStatus() {
        View button = find(screen(), "查询天气并展示");
        ViewGroup card = (ViewGroup) button.getParent();
        // Works only while the status TextView is the button's next sibling in the same parent.
        return (TextView) card.getChildAt(card.indexOfChild(button) + 1);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about ten seconds, and runs due main-thread tasks
        // between polls so results posted from background threads arrive. It returns without
        // failing if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(0); }
    }

    static List<View> windows() {
        WindowManager manager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    static <T extends View> T window(Class<T> type) {
        // The first window of the type wins, so when several TextView windows exist the one added
        // earliest is returned.
        for (View view : windows()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /** The text of the pet's speech bubble while it shows. */
    static String bubble() {
        TextView bubble = window(TextView.class);
        return bubble.getVisibility() == View.VISIBLE ? bubble.getText().toString() : "";
    }

    /** The latest overlay panel of PetControls. */
    static View panel() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String text) {
        // Searches depth-first in child order and matches either the exact text or the hint.
        // String.valueOf turns a null hint into "null".
        if (root instanceof TextView && (((TextView) root).getText().toString().equals(text)
                || text.equals(String.valueOf(((TextView) root).getHint())))) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle(0);
    }

    static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        // isShown is false when any ancestor is hidden, so the text of hidden parts is left out.
        if (root instanceof TextView && root.isShown()) all.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** Sends one touch to the view at fractions of its size. */
    static void touch(View view, long downTime, int action, float fx, float fy) {
        // fx 0.5 on a view 200 px wide gives x = 100. The event time is now, and the down time is
        // the start of the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                view.getWidth() * fx, view.getHeight() * fy, 0));
    }

    /** A finger put down and lifted at once, as on a slider's track. */
    static void press(View view, float fx, float fy) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, fx, fy);
        // No looper time passes between down and up.
        touch(view, down, MotionEvent.ACTION_UP, fx, fy);
    }

    /** A tap that the gesture detector confirms as single. */
    static void tap(View view, float fx, float fy) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, fx, fy);
        // The 50 ms hold keeps the press short of a long press. The 400 ms after the lift lets the
        // double-tap timeout pass, so the detector reports a confirmed single tap.
        idle(50);
        touch(view, down, MotionEvent.ACTION_UP, fx, fy);
        idle(400);
    }
}
