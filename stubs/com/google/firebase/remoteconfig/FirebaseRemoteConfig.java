// Stand-in for Firebase Remote Config, as no config server exists here:
// values come from the app's defaults XML and from what was activated; a fetch fails unless a
// test's own call said what the server would send.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    // The spellings read as true; any other value is false.
    private static final List<String> TRUE_VALUES = Arrays.asList("true", "1", "yes", "on");

    private static FirebaseRemoteConfig instance = null;
    // What the server would send; null: no server answers.
    private static Map<String, String> fetchedValuesForTest = null;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    // elapsedRealtime of the last fetch that reached the server; -1: none yet
    private long lastFetchTime = -1;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            Context context = FirebaseInitProvider.getApplicationContextForFirebase();
            if (context == null) {
                throw new IllegalStateException("FirebaseInitProvider has not run in this process");
            }
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with the entries of a <defaultsMap> XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        defaults.clear();
        defaults.putAll(parsed);
        return Tasks.forResult(null);
    }

    /** The activated value, else the default; false when neither exists. */
    public boolean getBoolean(String key) {
        String value = activeValues.containsKey(key) ? activeValues.get(key) : defaults.get(key);
        return value != null && TRUE_VALUES.contains(value.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Fetches and activates. Within the minimum fetch interval of the last fetch the server is
     * not asked and nothing changes (result false). Otherwise the fetch fails, as no server
     * exists, unless a test gave values: those are activated (result true when any changed).
     */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        long now = SystemClock.elapsedRealtime();
        if (lastFetchTime >= 0 && now - lastFetchTime < settings.getMinimumFetchIntervalInSeconds() * 1000) {
            source.setResult(false);
        } else if (fetchedValuesForTest == null) {
            source.setException(new IOException("No Remote Config server is reachable"));
        } else {
            lastFetchTime = now;
            boolean changed = !activeValues.equals(fetchedValuesForTest);
            activeValues.clear();
            activeValues.putAll(fetchedValuesForTest);
            source.setResult(changed);
        }
        return source.getTask();
    }

    /** Test hook: what the server sends to later fetches (null: no server answers). */
    public static synchronized void setFetchedValuesForTest(Map<String, String> values) {
        fetchedValuesForTest = values == null ? null : new HashMap<>(values);
    }

    /** Test hook: Robolectric runs all tests in one process, so the singleton is dropped here. */
    public static synchronized void resetForTest() {
        instance = null;
        fetchedValuesForTest = null;
    }
}
