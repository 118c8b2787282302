/*
 * Stand-in for the host platform: the state of one run (store, current user, open views,
 * pending confirm) and the transcript that prints what the views do.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;

public final class Host {

    private static Store store = new Store();

    private static final List<String> TRANSCRIPT = new ArrayList<>();

    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();

    private static long userId = 1L;

    private static int pageSeq;

    private static final java.util.Deque<Object[]> PENDING_CONFIRMS = new java.util.ArrayDeque<>();

    private static final java.util.Deque<Runnable> BACKGROUND = new java.util.ArrayDeque<>();

    private Host() {
    }

    /** Starts a run on a data file's contents (a new store, user and caches; no open views). */
    public static void load(JSONObject data) {
        store = new Store(data);
        userId = store.settings().getLongValue("user") == 0L ? 1L : store.settings().getLongValue("user");
        VIEWS.clear();
        PENDING_CONFIRMS.clear();
        BACKGROUND.clear();
        kd.bos.cache.CacheFactory.clear();
        kd.bos.fileservice.FileService.seed(data.getJSONObject("$files"));
    }

    public static void reset() {
        load(new JSONObject());
        TRANSCRIPT.clear();
        pageSeq = 0;
    }

    public static Store store() {
        return store;
    }

    public static JSONObject settings() {
        return store.settings();
    }

    public static long userId() {
        return userId;
    }

    public static void setUser(long id) {
        userId = id;
    }

    public static void print(String line) {
        TRANSCRIPT.add(line);
        System.out.println(line);
    }

    public static List<String> transcript() {
        return TRANSCRIPT;
    }

    /** A confirm shown; open confirms stack up, the last shown on top: {view, listener}. */
    public static void setPendingConfirm(IFormView view, ConfirmCallBackListener listener) {
        PENDING_CONFIRMS.push(new Object[]{view, listener});
    }

    /** The confirm on top, which the runner answers; null when none is open. */
    public static Object[] takePendingConfirm() {
        return PENDING_CONFIRMS.poll();
    }

    /** Work that runs in the background once the current request (a scenario line) is done. */
    public static void background(Runnable work) {
        BACKGROUND.add(work);
    }

    /** Runs the background work of the request just done. */
    public static void runBackground() {
        for (Runnable work; (work = BACKGROUND.poll()) != null; ) {
            work.run();
        }
    }

    public static String newPageId() {
        return "page" + (++pageSeq);
    }

    public static void register(IFormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static void unregister(IFormView view) {
        VIEWS.remove(view.getPageId());
    }

    public static IFormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static Collection<IFormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /**
     * Whether the data file's "$settings.denied" refuses any of these keys (permission items), or
     * "$settings.userDenied" ({user id: [keys]}) refuses them to the current user.
     */
    public static boolean denied(String... keys) {
        JSONObject userDenied = settings().getJSONObject("userDenied");
        for (JSONArray denied : new JSONArray[]{settings().getJSONArray("denied"),
            userDenied == null ? null : userDenied.getJSONArray(String.valueOf(userId))}) {
            for (String key : denied == null ? new String[0] : keys) {
                if (denied.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
