/*
 * Process-wide access to the private "stat_cmn_data" preferences, opened lazily from the context
 * passed to the first getInstance call; contexts passed later are ignored.
 */
package app.statistics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值对工具
 */
public class PrefsStore {

    public static volatile PrefsStore instance;

    public Context context;

    public SharedPreferences prefs = null;


    public PrefsStore() {
        getPrefs();

    }

    public PrefsStore(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile instance, so only one store is created even when
     * threads race on first use.
     */
    public static PrefsStore getInstance(Context context) {
        //如果已经存在，直接取出
        if (instance == null) {
            synchronized (PrefsStore.class) {
                //在此判断如果为空，就创建
                if (instance == null) {
                    instance = new PrefsStore(context);
                }
            }
        }

        return instance;
    }

    /**
     * 取键值对
     *
     * @param key   键
     * @param value 默认值
     * @return 对应的值
     */
    public boolean getBoolean(String key, boolean value) {
        boolean v;
        try {
            v = getPrefs().getBoolean(key, value);
        } catch (ClassCastException e) {
            e.printStackTrace();
            try {
                v = Boolean.valueOf(getPrefs().getString(key, String.valueOf(value)));
            } catch (ClassCastException e1) {
                e1.printStackTrace();
                v = value;
            }
        }
        return v;
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public SharedPreferences getPreferences() {
        return getPrefs();
    }

    public SharedPreferences sharedPreferences() {
        return getPrefs();
    }

    /**
     * Opens the preferences on first use and reuses them afterwards.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("stat_cmn_data", Context.MODE_PRIVATE);
        }
        return prefs;
    }
}
