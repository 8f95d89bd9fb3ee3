/*
 * Draws the desk pet from a sprite sheet and turns touches into drags, taps, double taps and long
 * presses, which it forwards to the owning PetService. The nested GadgetView draws the chosen
 * gadget beside the pet. Both views read state owned by the service on every frame: the action and
 * its start and duration, the base position, the gadget index and the window parameters.
 * onTouchEvent updates the drag state before it passes the event to the GestureDetector, so the
 * listener's checks of dragging and longPressed see the current gesture. Frames are chosen from
 * uptime at draw time, and the view keeps no timer of its own.
 */
package cn.zaltavik.doraemon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.io.InputStream;

final class PetView extends View {
    /**
     * GADGET_KEYS and GADGET_NAMES are parallel arrays. One index gives a gadget's asset file
     * under gadgets/ and its label, and GadgetView tells gadgets 0 to 4 apart by that position.
     */
    static final String[] GADGET_KEYS = {"anywhere_door", "take_copter", "air_cannon", "memory_bread", "time_machine"};
    static final String[] GADGET_NAMES = {"任意门", "竹蜻蜓", "空气炮", "记忆面包", "时光机"};
    private final PetService host;
    private final Bitmap sheet;
    private final Paint paint = new Paint();
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    /**
     * This is how far, in pixels, a finger must move from the down point before the move counts as
     * a drag.
     */
    private final int slop;
    /**
     * These hold the raw screen coordinates of the down event, the service base position at that
     * moment, and the raw X of the previous drag move. Raw coordinates stay fixed to the screen
     * while the window moves under the finger.
     */
    private float downRawX, downRawY, originX, originY, lastRawX;
    /**
     * This is set once a long press has opened the quick menu. It stops the same gesture from also
     * becoming a drag or a single tap, and each down clears it.
     */
    private boolean longPressed;
    /**
     * This stays true from the first move beyond slop until up or cancel. onDraw reads it to
     * choose the drag rows.
     */
    boolean dragging;
    boolean facingLeft;
    /**
     * Opacity from 0 to 1, scaled to 0..255 for the sprite paint in onDraw.
     */
    float renderAlpha = 1f;
    private final GestureDetector gestures;

    PetView(Context context, PetService host) throws IOException {
        super(context);
        this.host = host;
        // The sheet is decoded once and each pixel goes through SpritePixels.removeFringe. The
        // pixels are copied into a new ARGB_8888 bitmap and the decoded original is recycled. A
        // decode failure reaches the caller as an IOException.
        try (InputStream stream = host.getAssets().open("spritesheet.webp")) {
            Bitmap loaded = BitmapFactory.decodeStream(stream);
            if (loaded == null) throw new IOException("无法读取桌宠素材");
            int[] pixels = new int[loaded.getWidth() * loaded.getHeight()];
            loaded.getPixels(pixels, 0, loaded.getWidth(), 0, 0, loaded.getWidth(), loaded.getHeight());
            SpritePixels.removeFringe(pixels);
            sheet = Bitmap.createBitmap(pixels, loaded.getWidth(), loaded.getHeight(), Bitmap.Config.ARGB_8888);
            loaded.recycle();
        }
        if (sheet == null) throw new IOException("无法读取桌宠素材");
        // With filtering off, stretching a cell to the view size keeps hard pixel edges instead of
        // blending neighbours.
        paint.setFilterBitmap(false);
        setContentDescription("哆啦A梦，点口袋选择道具、点头说话、双击跳跃、长按快捷菜单，可拖动");
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep tracking the gesture, so it can
            // report taps, double taps and long presses.
            public boolean onDown(MotionEvent event) { return true; }
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A confirmed tap that arrives after a long press is ignored.
                if (!longPressed) {
                    // PetTouch.isPocket tests the tap against the view size in view coordinates. A
                    // tap on the pocket opens the gadget choice, and a tap anywhere else makes the
                    // pet speak.
                    if (PetTouch.isPocket(event.getX(), event.getY(), getWidth(), getHeight())) host.openPocket();
                    else host.sayPhrase();
                }
                return true;
            }
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap on the pocket opens it instead of jumping.
                if (PetTouch.isPocket(event.getX(), event.getY(), getWidth(), getHeight())) host.openPocket();
                else host.startJump();
                return true;
            }
            public void onLongPress(MotionEvent event) {
                // A long press is ignored once a drag has begun. Setting the flag blocks both the
                // drag start and the single tap for the rest of this gesture.
                if (!dragging) { longPressed = true; host.openQuickMenu(); }
            }
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        long elapsed = SystemClock.uptimeMillis() - host.actionStart;
        int row, count;
        // While dragging, the pet uses row 2 when facing left and row 1 otherwise, with 8 frames.
        // A jump uses row 4 with 5 frames. Idle uses row 0 and every other action uses row 6, each
        // with 6 frames.
        if (dragging) { row = facingLeft ? 2 : 1; count = 8; }
        else if (host.action.equals("jump")) { row = 4; count = 5; }
        else { row = host.action.equals("idle") ? 0 : 6; count = 6; }
        // Idle and drag loops run on absolute uptime, so they keep cycling without restarting.
        // Other actions start from frame 0 at actionStart.
        long motionTime = host.action.equals("idle") || dragging ? SystemClock.uptimeMillis() : elapsed;
        // For example, idle at uptime 1,000,000 ms gives 1,000,000 / 210 = 4761, and 4761 % 6 = 3,
        // so cell 3 of row 0 is shown. Drag frames step every 110 ms instead.
        int frame = (int) ((motionTime / (dragging ? 110 : 210)) % count);
        if (!dragging && host.action.equals("jump")) {
            // A jump frame follows the fraction of actionDuration that has elapsed, mapped by
            // PetMotion.jumpFrame.
            frame = PetMotion.jumpFrame((float) elapsed / host.actionDuration);
        }
        // Sprite sheet cells are 192 x 208 pixels
        source.set(frame * 192, row * 208, (frame + 1) * 192, (row + 1) * 208);
        target.set(0, 0, getWidth(), getHeight());
        // For example, a renderAlpha of 0.5 gives round(127.5) = 128.
        paint.setAlpha(Math.round(renderAlpha * 255));
        canvas.drawBitmap(sheet, source, target, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each down resets both gesture flags and the drag baseline. It also records the
            // service base position, so later moves are applied as offsets from it.
            downRawX = lastRawX = event.getRawX(); downRawY = event.getRawY();
            originX = host.baseX; originY = host.baseY;
            dragging = false; longPressed = false; host.interacted();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getRawX() - downRawX, dy = event.getRawY() - downRawY;
            // A drag starts only after the finger passes slop and only if no long press has fired,
            // and starting it cancels the running action. For example, with slop 8, dx 6 and dy 6
            // give hypot 8.49, which starts a drag.
            if (Math.hypot(dx, dy) > slop && !longPressed && !dragging) {
                dragging = true; host.cancelAction();
            }
            if (dragging) {
                float motionX = event.getRawX() - lastRawX;
                // The facing flips only on horizontal moves of more than 1 pixel since the last
                // event, so small jitter keeps the current direction.
                if (Math.abs(motionX) > 1f) facingLeft = motionX < 0;
                // The base is set to the origin plus the total offset from the down point, not a
                // running sum of per-event steps.
                host.moveBase(originX + dx, originY + dy);
                lastRawX = event.getRawX();
            }
        }
        gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The position is saved only if the gesture ended as a drag. dragging is cleared on
            // both up and cancel.
            if (dragging) host.savePosition();
            dragging = false; host.interacted();
        }
        return true;
    }

    /**
     * Draws the gadget at host.gadgetIndex in a separate window, placed by the offset between the
     * pet window and this window. A negative index draws nothing.
     */
    static final class GadgetView extends View {
        private final PetService host;
        /**
         * Holds one bitmap for each GADGET_KEYS entry, at the same index.
         */
        private final Bitmap[] images = new Bitmap[GADGET_KEYS.length];
        /**
         * Gadgets are drawn with filtering and anti-aliasing, unlike the sprite. The effects below
         * also use this Paint and change its color, style and alpha.
         */
        private final Paint brush = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final RectF destination = new RectF();
        GadgetView(Context context, PetService host) throws IOException {
            super(context);
            this.host = host;
            for (int index = 0; index < images.length; index++) {
                // Each image loads from gadgets/ with the key and .png. A file that fails to
                // decode makes the whole constructor throw IOException.
                try (InputStream stream = host.getAssets().open("gadgets/" + GADGET_KEYS[index] + ".png")) {
                    images[index] = BitmapFactory.decodeStream(stream);
                }
                if (images[index] == null) throw new IOException("无法读取道具素材");
            }
        }
        @Override protected void onDraw(Canvas canvas) {
            int gadget = host.gadgetIndex;
            if (gadget < 0) return;
            float size = host.petWidth;
            // left and top give the pet's top-left corner in this view's coordinates, as the
            // difference between the two windows' x and y.
            float left = host.petParams.x - host.gadgetParams.x;
            float top = host.petParams.y - host.gadgetParams.y;
            float elapsed = (SystemClock.uptimeMillis() - host.actionStart) / 1000f;
            // Nothing is drawn for the first 1.2 s of the action. Over the next 1.4 s, appear
            // rises from 0 to 1.
            if (elapsed < 1.2f) return;
            float appear = PetMotion.clamp((elapsed - 1.2f) / 1.4f, 0, 1);
            float progress = host.effectProgress();
            float targetWidth, targetHeight, targetLeft, targetTop;
            // Each gadget has its own box, in fractions of the pet width size, placed relative to
            // the pet. The final else covers index 4.
            if (gadget == 0) { targetWidth = size * 0.72f; targetHeight = size * 1.06f; targetLeft = left + size * 0.60f; targetTop = top; }
            else if (gadget == 1) { targetWidth = size * 0.64f; targetHeight = size * 0.40f; targetLeft = left + size * 0.18f; targetTop = top - size * 0.20f; }
            else if (gadget == 2) { targetWidth = size * 0.62f; targetHeight = size * 0.40f; targetLeft = left + targetWidth; targetTop = top + size * 0.50f; }
            else if (gadget == 3) { targetWidth = size * 0.45f; targetHeight = size * 0.44f; targetLeft = left + size * 0.70f; targetTop = top + size * 0.46f; }
            else { targetWidth = size * 0.92f; targetHeight = size * 0.69f; targetLeft = left + size * 0.08f; targetTop = top + size * 0.64f; }
            // The box is kept inside this view, and then targetTop becomes the box's vertical
            // centre. For example, with size 200, gadget 3 and top 50, the top is 142 before
            // clamping, and an in-range top then gives a centre of 142 + 44 = 186.
            targetLeft = PetMotion.clamp(targetLeft, 0, getWidth() - targetWidth);
            targetTop = PetMotion.clamp(targetTop, 0, getHeight() - targetHeight) + targetHeight / 2f;
            // The gadget flies out from a point inside the pet, halfway across its width and 72%
            // of that width down.
            float sourceX = left + size * 0.5f, sourceY = top + size * 0.72f;
            // This is a smoothstep ease. An appear of 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5
            // gives 0.5.
            float motion = appear * appear * (3 - 2 * appear);
            float centerX = sourceX + (targetLeft + targetWidth / 2f - sourceX) * motion;
            float centerY = sourceY + (targetTop - sourceY) * motion;
            float scale = 0.12f + 0.88f * motion;
            // In the last second of actionDuration, opacity falls linearly to 0. For example, a
            // duration of 6000 ms at 5.4 s elapsed gives 0.6.
            float visible = elapsed > (host.actionDuration / 1000f) - 1f ? PetMotion.clamp((host.actionDuration / 1000f) - elapsed, 0, 1) : 1;
            brush.setAlpha(Math.round(255 * appear * visible));
            // save and restore keep the copter squash and the time machine tilt to the image and
            // the door overlay. The cannon ring and the sparks are drawn untransformed.
            canvas.save();
            // The width swings between 0.7 and 1.0 with |cos(8t)|, about the gadget centre.
            if (gadget == 1 && progress > 0) canvas.scale(0.7f + 0.3f * Math.abs((float) Math.cos(elapsed * 8)), 1f, centerX, centerY);
            // The tilt reaches at most 8 degrees and makes two full swings as progress goes from 0
            // to 1.
            if (gadget == 4 && progress > 0) canvas.rotate(8f * (float) Math.sin(progress * Math.PI * 4), centerX, centerY);
            destination.set(centerX - targetWidth * scale / 2f, centerY - targetHeight * scale / 2f, centerX + targetWidth * scale / 2f, centerY + targetHeight * scale / 2f);
            canvas.drawBitmap(images[gadget], null, destination, brush);
            if (gadget == 0 && progress > .1f && progress < .9f) {
                // setColor also sets the paint's alpha, so the overlay opacity comes from this
                // color's 150 and does not follow the image fade.
                brush.setColor(Color.argb(150, 127, 221, 255));
                canvas.drawRoundRect(destination.left + targetWidth * .16f, destination.top + targetHeight * .14f, destination.right - targetWidth * .16f, destination.bottom - targetHeight * .13f, size * .04f, size * .04f, brush);
            }
            canvas.restore(); brush.setAlpha(255);
            if (gadget == 2 && progress > 0) {
                // wave repeats twice over the progress. For example, progress 0.7 gives 1.4 % 1 =
                // 0.4, which places the ring 0.2 × size right of the box with radius 0.15 × size
                // and alpha 120.
                float wave = (progress * 2) % 1f; brush.setStyle(Paint.Style.STROKE); brush.setStrokeWidth(size * .025f);
                brush.setColor(Color.argb((int) (200 * (1 - wave)), 150, 228, 255));
                canvas.drawCircle(targetLeft + targetWidth + size * .50f * wave, targetTop, size * (.07f + .20f * wave), brush);
                // The style goes back to FILL because the same brush also draws the image, the
                // overlay and the sparks.
                brush.setStyle(Paint.Style.FILL);
            }
            if (gadget == 4 && progress > 0) {
                brush.setColor(Color.rgb(105, 224, 255));
                for (int spark = 0; spark < 6; spark++) {
                    // Six sparks, 60 degrees apart, circle an ellipse around the pet and make two
                    // full turns over the effect.
                    double angle = progress * Math.PI * 4 + spark * Math.PI / 3;
                    canvas.drawCircle(left + size * .50f + (float) Math.cos(angle) * size * .65f, top + size * .65f + (float) Math.sin(angle) * size * .55f, size * .024f, brush);
                }
            }
        }
    }
}
