/*
 * Loads, caches and stores the list of jump actions and their icons, and launches a chosen action.
 * The one shared instance owns a background HandlerThread. syncData, loadLocalData and the icon
 * loaders post their work there, so they run in posting order and their queued listeners are
 * called on that thread, not the main thread. Action data is read from the external files copy
 * first, falls back to the bundled asset, and is grouped by area and sorted. The chosen mode and
 * selected actions are kept as Gson JSON in SharedPreferences. Gson gets custom deserializers so a
 * stored Action becomes a SingleAction or MultipleAction according to its mode field.
 */
package ltd.comer.clickassistant.action;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ltd.comer.clickassistant.util.PinyinUtil;

/**
 * @Description 功能管理类
 **/
public class ActionManager {
    private static ActionManager INSTANCE;
    /**
     * Base address of the server that serves the action list and the action icons.
     */
    public static String SERVER = "https://www.actions-host.example";
    private static LruCache<String, Bitmap> mBitmapCache;
    private final Gson mGson;
    private final Application mApplication;
    private final SharedPreferences mSharedPreferences;
    private Handler mHandler;
    /**
     * Refilled in place by each loadLocalData, so listeners receive the same map object every
     * time, and a map a caller kept changes when a later load finishes.
     */
    private LinkedHashMap<String, ArrayList<ActionModel>> mData;

    /* 静态实例获取工具方法 */
    public static ActionManager getInstance(Application application){
        // Created on the first call; later calls ignore their argument and return that first
        // instance.
        if(INSTANCE == null)
            INSTANCE = new ActionManager(application);
        return INSTANCE;
    }

    /* 私有化构造方法 */
    private ActionManager(Application application){
        mApplication = application;
        mSharedPreferences = application.getSharedPreferences("data", Context.MODE_PRIVATE);
        // LruCache counts entries by default, so it holds up to 200 bitmaps. Icon paths and tag
        // names share this one cache as keys.
        mBitmapCache = new LruCache<>(200);
        /* 构造器将自定义消息适配器注册进入 */
        mGson = new GsonBuilder()
                .registerTypeAdapter(ActionModel.ActionJumpData.class, new ActionModel.ActionJumpDataAdapter())
                .registerTypeAdapter(Action.class, new ActionAdapter())
                .create();
        /* 创建消息循环 */
        // Every task posted to mHandler runs one at a time on this thread, in posting order, so a
        // load posted after syncData sees the file it saved. getLooper waits until the thread's
        // looper is prepared, so mHandler exists before the first post.
        HandlerThread handlerThread = new HandlerThread("ActionManager");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Exposes the configured instance so other code parses action JSON with the same custom
     * adapters.
     */
    public Gson getGson(){ return mGson; }

    /* 同步网络数据 */
    public void syncData(String md5) {
        // Hashes the current data, which is the saved copy or else the bundled asset, and compares
        // the digest with the expected md5. If they are equal, nothing is fetched. Otherwise the
        // list is downloaded and written to the external files directory only when the download's
        // own digest matches, so a response with a different digest is dropped and the old copy
        // stays in use. Network errors are printed and ignored, and no callback reports the
        // outcome.
        mHandler.post(() -> {
            byte[] bytes = loadBytesFromSave("actions.json");
            if (bytes == null)
                bytes = loadBytesFromLocal("actions.json");
            String json_md5 = md5(bytes);
            if (json_md5.equals(md5))
                return;
            try {
                URL url = new URL(SERVER + "/app/jump/actions-android.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-type", "text/html");
                connection.setRequestProperty("Accept-Charset", "utf-8");
                connection.setRequestProperty("contentType", "utf-8");
                connection.setConnectTimeout(15000);
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                while ((len = inputStream.read(buffer)) != -1) {
                    arrayOutputStream.write(buffer, 0, len);
                }
                bytes = arrayOutputStream.toByteArray();
                arrayOutputStream.close();
                inputStream.close();
                if (md5(bytes).equals(md5))
                    save(bytes, "actions.json");
                inputStream.close();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Uri getActionJumpSchemeUri(ActionModel model) {
        return Uri.parse("weixin://dl/business/?t=PoMRAEeN85n&btnIdx=0");
    }

    public boolean performJump(ActionModel model, Activity activity) {
        // Dispatches on the jump type held by the model. Returns true once an activity is started
        // or a request is sent. Returns false when starting the activity throws, for example when
        // no app handles the intent, and when the type or component name is not handled.
        switch (model.jumpData.getType()){
            case SCHEME_URL : {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((ActionModel.SchemeURLJumpData) model.jumpData).url));
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            case WECHAT_SDK : {
                IWXAPI api = WXAPIFactory.createWXAPI(mApplication, "YOUR_WECHAT_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = ((ActionModel.WechatSDKJumpData) model.jumpData).originalID;
                req.path = ((ActionModel.WechatSDKJumpData) model.jumpData).path;
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                // This branch returns true as soon as the request is handed to the SDK, whatever
                // sendReq returns.
                api.sendReq(req);
                return true;
            }
            case COMPONENT : {
                // Only one component name is recognised; any other name leaves both switches and
                // reaches the final return false.
                switch (((ActionModel.ComponentJumpData) model.jumpData).name) {
                    case "wxsaoyisao": {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                            // NEW_TASK starts the target in its own task, and CLEAR_TOP removes
                            // activities above an existing instance of it instead of stacking a
                            // new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setAction(Intent.ACTION_VIEW);
                            activity.startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @Description 加载本地数据回调接口
    **/
    public interface OnLoadedLocalDataListener {
        void onLoaded(LinkedHashMap<String, ArrayList<ActionModel>> data);
    }
    /* 加载本地数据 */
    public void loadLocalData(OnLoadedLocalDataListener listener) {
        // Because this runs on the worker thread after any earlier posted syncData, it reads the
        // file that sync saved. The listener is called on the worker thread.
        mHandler.post(() -> {
            // 加载Json文件并转为Actions的ArrayList
            String json = loadStringFromSave("actions.json");
            // A saved file that is missing, unreadable (read as empty) or blank counts as absent,
            // so the bundled asset is used.
            if (json == null || json.equals("")) json = loadStringFromLocal("actions.json");
            ArrayList<ActionModel> actionLists = mGson.fromJson(
                    json,
                    new TypeToken<ArrayList<ActionModel>>() {}.getType()
            );
            // 按判定地区分类
            LinkedHashMap<String, ArrayList<ActionModel>> map = new LinkedHashMap<>();
            for (ActionModel model : actionLists) {
                // Actions with no administrativeArea tag are grouped under "通用", which the key
                // sort below places first.
                String key = model.tags.administrativeArea;
                if (key == null) key = "通用";
                ArrayList<ActionModel> list = map.get(key);
                if (list != null) {
                    list.add(model);
                    continue;
                }
                list = new ArrayList<>();
                list.add(model);
                map.put(key, list);
            }
            // 对每个地区的Action按照拼音排序
            ArrayList<String> keys = new ArrayList<>();
            for (Map.Entry<String, ArrayList<ActionModel>> entry : map.entrySet()) {
                ArrayList<ActionModel> modelList = entry.getValue();
                // Within a group, actions are ordered by comparing the strings
                // PinyinUtil.getPingYin returns for their actionName.
                modelList.sort((o1, o2) -> PinyinUtil.getPingYin(o1.actionName).compareTo(PinyinUtil.getPingYin(o2.actionName)));
                keys.add(entry.getKey());
            }
            // 对地区/类别/etc名称进行排序
            // 规则为：通用->全国->拼音顺序其他地区/etc
            keys.sort((o1, o2) -> {
                if (o1.equals(o2)) return 0;
                if (o1.equals("通用")) return -1;
                if (o2.equals("通用")) return 1;
                if (o1.equals("全国")) return -1;
                if (o2.equals("全国")) return 1;
                return PinyinUtil.getPingYin(o1).compareTo(PinyinUtil.getPingYin(o2));
            });
            // 开辟空间，转入数据，返回
            if (mData != null) mData.clear();
            else mData = new LinkedHashMap<>();
            // Inserting in sorted key order makes the LinkedHashMap iterate the groups in that
            // order for the listener.
            for (String key : keys)
                mData.put(key, map.get(key));
            listener.onLoaded(mData);
        });
    }

    /* 加载功能模式 */
    public Action.ActionMode loadActionMode(){
        // Each of these loaders returns null when its key has never been saved. Otherwise it
        // parses the JSON written by the matching save method.
        String json = mSharedPreferences.getString("action_mode", null);
        if (json == null) return null;
        return mGson.fromJson(json, Action.ActionMode.class);
    }

    /* 加载单点功能数据 */
    public ActionModel loadSingleModeAction(){
        String json = mSharedPreferences.getString("single_mode", null);
        if (json == null) return null;
        return mGson.fromJson(json, ActionModel.class);
    }

    /* 加载多点功能数据 */
    public ArrayList<ActionModel> loadMultipleModeActions(){
        String json = mSharedPreferences.getString("multiple_mode", null);
        if (json == null) return null;
        return mGson.fromJson(json, new TypeToken<ArrayList<ActionModel>>(){}.getType());
    }

    /* 保存单点功能数据 */
    public void saveSingleModeAction(ActionModel checkModel) {
        String json = mGson.toJson(checkModel, ActionModel.class);
        // An empty serialization is treated as a programming error and throws rather than storing
        // an unusable value.
        if(json == null || json.equals("")) throw new AssertionError("data为空或解析错误");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("single_mode", json);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this save already sees the new value.
        editor.apply();
    }

    /* 保存多点功能数据 */
    public void saveMultipleModeActions(ArrayList<ActionModel> checkModels) {
        String json = mGson.toJson(checkModels, new TypeToken<ArrayList<ActionModel>>(){}.getType());
        if(json == null || json.equals("")) throw new AssertionError("data为空或解析错误");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("multiple_mode", json);
        editor.apply();
    }

    /* 切换功能模式 */
    public void switchActionMode(Action.ActionMode actionMode){
        String json = mGson.toJson(actionMode, Action.ActionMode.class);
        if(json == null || json.equals("")) throw new AssertionError("data为空或解析错误");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("action_mode", json);
        editor.apply();
    }

    /**
     * @Description 加载图标回调接口
    **/
    public interface OnLoadedIconDataListener {
        void onLoaded(boolean loaded, String tag, Bitmap bitmap);
    }
    /* 加载图标 */
    public void loadIconData(String iconPath, String tag, OnLoadedIconDataListener listener) {
        // 检查缓存
        Bitmap cache = mBitmapCache.get(iconPath);
        // A cache hit calls the listener at once on the caller's thread, while a miss calls it
        // later on the worker thread. Callers therefore cannot rely on which thread the callback
        // uses. The tag is passed back unchanged so the caller can match the result to its
        // request.
        if (cache != null) {
            listener.onLoaded(true, tag, cache);
            return;
        }
        mHandler.post(() -> {
            // 从Local/SDCard加载
            Bitmap bitmap = loadBitmapFromLocal("ActionIcons/" + iconPath);
            // Lookup order is the bundled assets under ActionIcons/, then the icons/ folder of the
            // external files directory, then the server.
            if (bitmap == null) bitmap = loadBitmapFromSave(iconPath);
            if (bitmap != null) {
                mBitmapCache.put(iconPath, bitmap);
                listener.onLoaded(true, tag, bitmap);
            }
            // 从网络加载
            else {
                bitmap = loadUrlImage(SERVER + "/app/icons/" + iconPath);
                if (bitmap != null) {
                    // 得到后保存到SDCard并放入缓存
                    saveImage(bitmap, iconPath);
                    mBitmapCache.put(iconPath, bitmap);
                    listener.onLoaded(true, tag, bitmap);
                } else listener.onLoaded(false, tag, null);
            }
        });
    }

    /* 加载标签图标 */
    public void loadBelongsToTagIconData(String belongsToTag, String tag, OnLoadedIconDataListener listener) {
        // 检查缓存
        Bitmap cache = mBitmapCache.get(belongsToTag);
        // Tag icons come only from bundled assets under BelongsToTags/ with a .png suffix, and are
        // cached under the bare tag name. The listener runs only when the asset decodes; otherwise
        // no callback is made.
        if(cache != null) {
            listener.onLoaded(true, tag, cache);
            return;
        }
        mHandler.post(() -> {
            // 从Local加载
            Bitmap bitmap = loadBitmapFromLocal("BelongsToTags/" + belongsToTag + ".png");
            if (bitmap != null) {
                mBitmapCache.put(belongsToTag, bitmap);
                listener.onLoaded(true, tag, bitmap);
            }
        });
    }

    /* 从Assets加载文本 */
    public String loadStringFromLocal(String filename) {
        StringBuilder result = new StringBuilder();
        AssetManager assetManager = mApplication.getAssets();
        // Lines are appended without their line breaks. On a read error, any partial text is
        // discarded and an empty string is returned, never null.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(filename)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.delete(0, result.length());
        }
        return result.toString().trim();
    }

    /* 从Assets加载字节组 */
    public byte[] loadBytesFromLocal(String filename) {
        AssetManager assetManager = mApplication.getAssets();
        byte[] result;
        try {
            // Returns null on any IOException, including a missing asset.
            InputStream inputStream = assetManager.open(filename);
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
            result = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /* 从SDCard加载文本 */
    public String loadStringFromSave(String filename) {
        File file = new File(mApplication.getExternalFilesDir(null) + "/" + filename);
        // Returns null when the file does not exist but an empty string after a read error;
        // loadLocalData treats both as absent.
        if (!file.exists()) return null;
        StringBuilder result = new StringBuilder();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.delete(0, result.length());
        }
        return result.toString().trim();
    }

    /* 从SDCard加载字节组 */
    public byte[] loadBytesFromSave(String filename) {
        File file = new File(mApplication.getExternalFilesDir(null) + "/" + filename);
        // Returns null both when the file is missing and when reading fails, which sends syncData
        // to the bundled asset.
        if (!file.exists()) return null;
        byte[] result;
        try {
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
            result = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /* 保存字节数据 */
    public void save(byte[] data, String filename) {
        try {
            File file = new File(mApplication.getExternalFilesDir(null) + "/" + filename);
            // An existing file is deleted first. If deletion fails, the method returns without
            // writing and the old content stays. Write errors are only printed.
            if (file.exists()) {
                if (!file.delete()) {
                    return;
                }
            }
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(data, 0, data.length);
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* 从Assets加载Bitmap */
    public Bitmap loadBitmapFromLocal(String filepath) {
        AssetManager assetManager = mApplication.getAssets();
        Bitmap bitmap;
        try (InputStream is = assetManager.open(filepath)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    /* 从SDCard加载Bitmap */
    public Bitmap loadBitmapFromSave(String filepath) {
        Bitmap bitmap;
        // Reads from the same icons/ subfolder that saveImage writes to. A file that does not
        // decode also yields null.
        File file = new File(mApplication.getExternalFilesDir(null) + "/icons/" + filepath);
        if (!file.exists()) return null;
        try (InputStream is = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    /* 保存图片 */
    public void saveImage(Bitmap bitmap, String filename) {
        File parentFile = new File(mApplication.getExternalFilesDir(null) + "/icons/");
        // mkdir creates only this last folder level, so the external files directory itself must
        // already exist. If the folder can't be made, the image is silently not saved.
        if (!parentFile.exists())
            if (!parentFile.mkdir())
                return;
        File file = new File(mApplication.getExternalFilesDir(null) + "/icons/" + filename);
        if (file.exists())
            if (!file.delete())
                return;
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            // The format follows the file name: a ".png" suffix gives PNG, and anything else gives
            // JPEG at quality 100.
            bitmap.compress(filename.endsWith(".png")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 从HTTP加载图片 */
    public Bitmap loadUrlImage(String url) {
        // Returns null when connecting, reading or decoding fails. The 6-second timeout limits
        // only the connection phase, not the read.
        Bitmap img = null;
        try {
            URL picUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) picUrl.openConnection();
            connection.setConnectTimeout(6000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            InputStream in = connection.getInputStream();
            img = BitmapFactory.decodeStream(in);
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    public static String md5(String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5bytes = md5.digest(bytes);
            int i;
            StringBuilder builder = new StringBuilder(md5bytes.length * 2);
            // Each signed byte is shifted into 0–255 and written as two lowercase hex digits, with
            // a leading zero below 16. For example, byte -1 becomes 255, giving "ff", and byte 10
            // gives "0a". The 16-byte digest thus becomes 32 characters. If MD5 is unavailable, an
            // empty string is returned.
            for (byte b : md5bytes) {
                i = b;
                if (i < 0) i += 256;
                if (i < 16) builder.append("0");
                builder.append(Integer.toHexString(i));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String md5(byte[] bytes) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5bytes = md5.digest(bytes);
            int i;
            StringBuilder builder = new StringBuilder(md5bytes.length * 2);
            // Same hex conversion as md5(String), applied to raw bytes so file contents are hashed
            // without any text decoding.
            for (byte b : md5bytes) {
                i = b;
                if (i < 0) i += 256;
                if (i < 16) builder.append("0");
                builder.append(Integer.toHexString(i));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @Description 自定义消息适配器
    **/
    static class ActionAdapter implements JsonDeserializer<Action> {
        @Override
        public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Every object must carry a "mode" string. Exactly "Single" selects SingleAction, and
            // any other value selects MultipleAction. Deserializing the concrete subclass does not
            // come back into this adapter, since registerTypeAdapter binds it to Action alone.
            String mode = json.getAsJsonObject().get("mode").getAsString();
            if (mode.equals(Action.ActionMode.Single.name()))
                return context.deserialize(json, new TypeToken<SingleAction>(){}.getType());
            return context.deserialize(json, new TypeToken<MultipleAction>(){}.getType());
        }
    }

    /**
     * @Description 功能类，为单点/多点功能的父类
    **/
    public static abstract class Action {
        /**
         * Gson writes the enum constant's name under "mode", which is the string ActionAdapter
         * compares against.
         */
        @SerializedName("mode")
        public ActionMode actionMode;

        Action(ActionMode actionMode) { this.actionMode = actionMode; }

        public enum ActionMode {
            Single,     // 单点功能
            Multiple    // 多点功能
        }
    }
    /**
     * @Description 单点功能类
    **/
    public static class SingleAction extends Action {
        /**
         * Filled from the "checkModel" JSON field when ActionAdapter picks this subclass.
         */
        public ActionModel checkModel;

        public SingleAction(ActionModel checkModel){
            super(ActionMode.Single);
            this.checkModel = checkModel;
        }
    }
    /**
     * @Description 多点功能类
    **/
    public static class MultipleAction extends Action {
        /**
         * Filled from the "checkModels" JSON array when the mode is anything but Single.
         */
        public ArrayList<ActionModel> checkModels;

        public MultipleAction(ArrayList<ActionModel> checkModels){
            super(ActionMode.Multiple);
            this.checkModels = checkModels;
        }
    }
}
