package cn.zaltavik.doraemon;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The app's settings, phrases and todos, all kept in one preference file. */
final class PetStore {
    /**
     * Package-visible, so other classes in the package, the tests among them, read and write raw
     * keys such as "weather" directly.
     */
    final SharedPreferences prefs;

    PetStore(Context context) {
        prefs = context.getSharedPreferences("doraemon", Context.MODE_PRIVATE);
    }

    int size() { return prefs.getInt("size", 120); }

    boolean autoPlay() { return prefs.getBoolean("auto", false); }

    /** Never blank: MainActivity refuses to save empty phrases. */
    String phrases() {
        return prefs.getString("phrases", "我是来自二十二世纪的哆啦A梦！\n累了就休息一下，吃个铜锣烧吧。\n今天也要加油哦～");
    }

    boolean showTodos() { return prefs.getBoolean("showTodos", false); }

    String city() { return prefs.getString("city", ""); }

    /** A fresh list each call; an unreadable stored list reads as empty. */
    List<Todo> todos() {
        List<Todo> items = new ArrayList<>();
        try {
            // A missing key parses as an empty array. Parsing stops at the first entry lacking
            // "text" or "id", and entries read before it stay in the returned list.
            JSONArray array = new JSONArray(prefs.getString("todos", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Todo todo = new Todo(o.getString("text"));
                // The random id from the constructor is replaced by the stored one, so ids stay
                // the same across reads.
                todo.id = o.getString("id");
                todo.done = o.optBoolean("done");
                todo.visible = o.optBoolean("visible", true);
                items.add(todo);
            }
        } catch (JSONException ignored) { }
        return items;
    }

    void saveTodos(List<Todo> items) {
        JSONArray array = new JSONArray();
        try {
            for (Todo todo : items) array.put(new JSONObject().put("id", todo.id).put("text", todo.text)
                    .put("done", todo.done).put("visible", todo.visible));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        prefs.edit().putString("todos", array.toString()).apply();
    }

    static final class Todo {
        String id = UUID.randomUUID().toString();
        String text;
        boolean done;
        boolean visible = true;

        Todo(String text) { this.text = text; }
    }
}
