package cn.zaltavik.doraemon;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Builds the overlay control panels shown next to the pet. */
final class PetControls {
    private final Context context;
    private final PetService host;
    private final PetStore store;
    /**
     * Bound to the main looper so that weather results posted from the network thread update views
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so weather requests run one at a time in the order they were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private Dialog dialog;
    /**
     * Raised on every close, whether through dismiss() or the dialog's dismiss listener. A request
     * that captured 3 no longer matches once the panel closes and the count moves to 4 or more.
     */
    private int generation;
    /**
     * Set only by destroy(); callbacks that are already queued check it before they write prefs or
     * touch views.
     */
    private boolean destroyed;

    PetControls(Context context, PetService host) {
        this.context = context;
        this.host = host;
        this.store = new PetStore(context);
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(16) = round(44.0) = 44.
     */
    int dp(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Raises generation even when no dialog is open, and always reports the interaction to the
     * host.
     */
    void dismiss() {
        generation++;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        host.interacted();
    }

    /**
     * The flag is set first so that posted callbacks bail out. shutdownNow interrupts a running
     * fetch, and removing the handler's messages drops results that have not been delivered yet.
     */
    void destroy() {
        destroyed = true;
        dismiss();
        network.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces the current panel, so callers must call show() on the returned body's dialog before
     * it appears.
     */
    private LinearLayout page(String title) {
        dismiss();
        host.cancelAction();
        dialog = new Dialog(context, R.style.OverlayDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // The context is a service, so the dialog needs an application overlay window to be shown
        // at all.
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // Clearing these flags lets EditText fields take focus and open the keyboard, and keeps
        // the screen behind the panel from being dimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Resizes the panel when the keyboard opens, so the scroll area shrinks instead of being
        // covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(10), dp(16), dp(12));
        root.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.addView(label(title, 19), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(v -> dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(76), dp(48)));
        root.addView(header);

        ScrollView scroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the scroll height at the smaller of 66% of the screen and 440dp. For
                // example, with a screen 2000px tall at density 2.75, this is min(1320, 1210) =
                // 1210. An unspecified parent spec gets the cap itself, and max(1, …) keeps the
                // spec positive.
                int maximum = Math.min((int) (host.screenHeight() * 0.66f), dp(440));
                int measuredHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                        ? maximum : Math.min(maximum, MeasureSpec.getSize(heightSpec));
                heightSpec = MeasureSpec.makeMeasureSpec(Math.max(1, measuredHeight), MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Also covers closes that bypass dismiss(), such as a touch outside the panel or the back
        // key, so pending weather results are still invalidated.
        dialog.setOnDismissListener(d -> {
            generation++;
            host.interacted();
        });

        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        // The panel goes to the pet's right with a 6dp gap, flips to the left if it would
        // overflow, and is then clamped onto the screen. For example, on a screen 1080px wide with
        // width 935 and the pet at x 300 with width 200, preferredX = 516; since 516 + 935 > 1080
        // it flips to 300 − 935 − 17 = −652, which clamps to 0.
        int width = Math.min(dp(340), (int) host.screenWidth());
        float preferredX = host.baseX + host.petWidth + dp(6);
        float x = PetMotion.clamp(preferredX + width > host.screenWidth()
                ? host.baseX - width - dp(6) : preferredX, 0, host.screenWidth() - width);
        // Keeps room below the top edge for up to 510dp or 80% of the screen height, whichever is
        // smaller.
        float y = PetMotion.clamp(host.baseY, 0, host.screenHeight() - Math.min(dp(510), host.screenHeight() * 0.80f));
        params.x = Math.round(x);
        params.y = Math.round(y);
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        return body;
    }

    /**
     * If adding the overlay window throws, the failure is recorded for startup diagnostics, the
     * half-built panel is cleared and a toast points the user to the app.
     */
    private void show() {
        try {
            dialog.show();
        } catch (RuntimeException error) {
            StartupDiagnostics.record(context, "显示快捷操作面板", error);
            dismiss();
            Toast.makeText(context, "面板未能打开，请从应用图标查看启动诊断", Toast.LENGTH_LONG).show();
        }
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(25, 49, 66));
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    /**
     * Adds a full-width button 48dp tall; the button is returned for callers that change it later.
     */
    private Button button(LinearLayout page, String text, Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        page.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        return button;
    }

    /**
     * The length filter caps typed and pasted text at maxLength characters.
     */
    private EditText input(LinearLayout page, String value, String hint, int maxLength) {
        EditText input = new EditText(context);
        input.setText(value);
        input.setHint(hint);
        input.setTextSize(16);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        page.addView(input);
        return input;
    }

    void menu() {
        LinearLayout page = page("哆啦A梦快捷菜单");
        button(page, "口袋里的五种道具", this::gadgets);
        button(page, "天气 · 修改城市", this::weather);
        button(page, "待办 · 添加与编辑", this::todos);
        button(page, "桌宠大小", this::size);
        button(page, "作者与交流群", () -> {
            dismiss();
            try {
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK; if
                // the start still fails, a toast tells the user to open it from inside the app.
                host.startActivity(new Intent(host, AuthorActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException error) {
                Toast.makeText(context, "请从应用内打开作者与交流群", Toast.LENGTH_LONG).show();
            }
        });
        button(page, "完整设置", () -> {
            dismiss();
            host.openSettings();
        });
        button(page, "停止桌宠", () -> {
            dismiss();
            host.stopSelf();
        });
        show();
    }

    void gadgets() {
        LinearLayout page = page("四次元口袋");
        page.addView(label("选一个道具，掏出后自动播放动作。", 14));
        // GADGET_KEYS and GADGET_NAMES are read as parallel arrays by the same index; the key is
        // captured for each button.
        for (int i = 0; i < PetView.GADGET_KEYS.length; i++) {
            String key = PetView.GADGET_KEYS[i];
            button(page, PetView.GADGET_NAMES[i], () -> {
                dismiss();
                host.playGadget(key);
            });
        }
        show();
    }

    private void size() {
        LinearLayout page = page("桌宠大小");
        TextView value = label(store.size() + " dp", 16);
        page.addView(value);
        SeekBar seek = new SeekBar(context);
        // The bar covers sizes 72 to 240dp: progress is the size minus 72.
        seek.setMax(168);
        seek.setProgress(store.size() - 72);
        page.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                value.setText((progress + 72) + " dp");
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {
                // The size is saved only when the thumb is released, so dragging just updates the
                // label.
                store.prefs.edit().putInt("size", s.getProgress() + 72).apply();
            }
        });
        page.addView(label("松手后生效，道具跟随缩放。", 14));
        show();
    }

    void todos() {
        LinearLayout page = page("待办事项");
        Switch visible = new Switch(context);
        visible.setText("在桌宠旁展示");
        visible.setChecked(store.showTodos());
        visible.setPadding(0, dp(8), 0, dp(8));
        page.addView(visible);
        // The preference is written directly, bypassing PetStore.
        visible.setOnCheckedChangeListener((v, on) -> store.prefs.edit().putBoolean("showTodos", on).apply());
        button(page, "＋ 添加待办", () -> editTodo(null));
        List<PetStore.Todo> todos = store.todos();
        if (todos.isEmpty()) page.addView(label("添加后就能在旁边查看和勾选。", 15));
        for (PetStore.Todo todo : todos) {
            CheckBox box = new CheckBox(context);
            box.setText(todo.text);
            box.setChecked(todo.done);
            page.addView(box);
            // Reloads the stored list and matches the item by id instead of changing the captured
            // object, so edits saved since this panel was built are not overwritten.
            box.setOnCheckedChangeListener((v, done) -> {
                List<PetStore.Todo> latest = store.todos();
                for (PetStore.Todo item : latest) if (item.id.equals(todo.id)) item.done = done;
                store.saveTodos(latest);
            });
            button(page, "编辑 / 展示设置", () -> editTodo(todo.id));
        }
        show();
    }

    void editTodo(String id) {
        PetStore.Todo current = null;
        for (PetStore.Todo item : store.todos()) if (item.id.equals(id)) current = item;
        if (id != null && current == null) { todos(); return; }
        LinearLayout page = page(id == null ? "添加待办" : "编辑待办");
        EditText input = input(page, current == null ? "" : current.text, "输入待办内容", 160);
        input.setMinLines(2);
        CheckBox visible = new CheckBox(context);
        visible.setText("在桌宠旁展示这一条");
        visible.setChecked(current == null || current.visible);
        page.addView(visible);
        PetStore.Todo editing = current;
        button(page, "保存", () -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) { input.setError("请输入待办内容"); return; }
            List<PetStore.Todo> todos = store.todos();
            if (editing == null) {
                PetStore.Todo created = new PetStore.Todo(text);
                created.visible = visible.isChecked();
                todos.add(created);
            } else {
                // Applies the edit to the freshly loaded list, matched by id.
                for (PetStore.Todo todo : todos) if (todo.id.equals(id)) {
                    todo.text = text;
                    todo.visible = visible.isChecked();
                }
            }
            store.saveTodos(todos);
            if (visible.isChecked()) store.prefs.edit().putBoolean("showTodos", true).apply();
            // Rebuilds the list panel, which replaces this editor.
            todos();
        });
        if (current != null) {
            PetStore.Todo deleted = current;
            button(page, "删除这条待办", () -> {
                // The confirmation replaces the editor; cancel rebuilds the editor from the stored
                // item by id.
                LinearLayout confirm = page("删除待办？");
                confirm.addView(label(deleted.text, 16));
                button(confirm, "确认删除", () -> {
                    List<PetStore.Todo> updated = store.todos();
                    updated.removeIf(todo -> todo.id.equals(id));
                    store.saveTodos(updated);
                    todos();
                });
                button(confirm, "取消", () -> editTodo(id));
                show();
            });
        }
        show();
    }

    void weather() {
        LinearLayout page = page("天气与穿搭");
        EditText city = input(page, store.city(), "城市，例如：北京 / Beijing", 80);
        city.setSingleLine(true);
        // Shows the last cached weather text, or a prompt when nothing is cached.
        TextView result = label(store.prefs.getString("weather", "填写城市后查询，无需定位权限。"), 15);
        result.setTextIsSelectable(true);
        Button refresh = new Button(context);
        refresh.setText("查询 / 刷新天气");
        page.addView(refresh);
        page.addView(result);
        button(page, "关闭面板，在桌宠旁显示结果", () -> {
            String current = store.prefs.getString("weather", "");
            // Only shows the cached result when it was saved for the city that is currently typed;
            // weatherCity is stored together with weather.
            if (current.isEmpty() || !store.prefs.getString("weatherCity", "").equals(city.getText().toString().trim())) {
                result.setText("请先查询当前城市，再展示查询结果。");
                return;
            }
            dismiss();
            host.showWeather(current);
        });
        page.addView(label("请核对返回的城市和地区。联网失败会显示原因，可以直接重试。", 13));
        refresh.setOnClickListener(v -> {
            String value = city.getText().toString().trim();
            if (value.isEmpty()) { city.setError("请输入城市"); return; }
            // The city is saved before the request so the callback can tell whether it is still
            // the current city.
            store.prefs.edit().putString("city", value).apply();
            // Snapshot of the panel's generation, compared when the result arrives.
            int request = generation;
            refresh.setEnabled(false);
            refresh.setText("正在查询…");
            result.setText("正在连接天气服务…");
            network.execute(() -> {
                boolean success;
                String message;
                try {
                    message = WeatherClient.fetch(value);
                    success = true;
                } catch (Exception error) {
                    message = WeatherClient.failureMessage(error);
                    success = false;
                }
                boolean ok = success;
                String latest = message;
                handler.post(() -> {
                    if (destroyed) return;
                    // The result is cached only if it succeeded and no other city was saved in the
                    // meantime. Caching still happens after the panel has closed.
                    if (ok && store.city().equals(value)) {
                        store.prefs.edit().putString("weather", latest).putString("weatherCity", value).apply();
                    }
                    // Views are touched only if this same panel is still open.
                    if (request != generation || !isShowing()) return;
                    refresh.setEnabled(true);
                    refresh.setText("查询 / 刷新天气");
                    result.setText(latest);
                });
            });
        });
        show();
    }
}
