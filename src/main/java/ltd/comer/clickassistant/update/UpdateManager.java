/*
 * Lazily created singleton that checks for an app update and downloads the package. checkAppUpdate
 * fetches JSON on a new thread, parses it into UpdateModel and keeps it in mModel. It then reports
 * a CheckSuccess with the installed version code, or a CheckError, to the single registered
 * listener. performDownload needs that stored model and streams its url into updateFile/ under the
 * app's external files directory, reporting percent progress and then the saved path. Listener
 * callbacks run on these background threads, and cancelDownload sets a volatile flag that the
 * download loop reads between chunks.
 */
package ltd.comer.clickassistant.update;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateManager implements UpdateInterface.Performer {
    /**
     * Created by the first getInstance call; later calls ignore their Application argument.
     */
    private static UpdateManager INSTANCE;
    public static String URL = "https://updates.example/app/jump/update-android.txt";
    /**
     * Copied from FILE_NAME_APP when the instance is built, so changing that static afterwards
     * does not rename this instance's download.
     */
    private final String mFileName = FILE_NAME_APP;
    public static String FILE_NAME_APP = "update.apk";
    /**
     * Holds one listener at a time; registerUpdateListener overwrites it.
     */
    private UpdateInterface.OnUpdateListener mListener;
    private String mDownloadURL;
    private volatile boolean mCancelDownload;

    private final Application mApplication;

    private UpdateModel mModel;

    public UpdateManager(Application application) {
        this.mApplication = application;
    }

    public static UpdateManager getInstance(Application application) {
        if (INSTANCE == null) INSTANCE = new UpdateManager(application);
        return INSTANCE;
    }

    /**
     * Returns the response body with its line breaks removed, since readLine strips them. If any
     * step throws, it reports a CheckError and returns null.
     */
    private String getServerJson() {
        String serverJson = null;
        try {
            URL url = new URL(URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-type", "text/html");
            urlConnection.setRequestProperty("Accept-Charset", "utf-8");
            urlConnection.setRequestProperty("contentType", "utf-8");
            urlConnection.setConnectTimeout(15000);

            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            serverJson = buffer.toString();
            inputStream.close();
            urlConnection.disconnect();
        } catch (Exception e) {
            if (mListener != null)
                mListener.onCheckUpdate(new CheckError(e.toString()));
        }

        return serverJson;
    }


    /**
     * 获取当前app安装版本号
     */
    public int getAppLocalVersion() {
        // Stays 0 when the package lookup fails, so a failed lookup reports version 0.
        int versionCode = 0;
        try {
            PackageInfo info = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    @Override
    public void checkAppUpdate() {
        // The installed version is read on the caller's thread; only the network work moves to the
        // new thread.
        int localVersion = getAppLocalVersion();
        Log.e(getClass().getName(), "current version = " + localVersion);

        new Thread() {
            @Override
            public void run() {
                String json = getServerJson();
                if (json == null) {
                    Log.e(getClass().getName(), "server error");
                    if (mListener != null)
                        mListener.onCheckUpdate(new CheckError("server error"));
                    return;
                }
                // Gson returns null for an empty body, and the next check reports that as an
                // error.
                mModel = new Gson().fromJson(json, UpdateModel.class);
                if (mModel == null) {
                    if (mListener != null)
                        mListener.onCheckUpdate(new CheckError("server error"));
                    return;
                }
                if (mListener != null)
                    mListener.onCheckUpdate(new CheckSuccess(localVersion, mModel));

            }
        }.start();
    }


    /**
     * Each 1 KB read updates the percent; for example, the first read of a 2048-byte file gives
     * 1024 / 2048 * 100 = 50. When read signals end of stream, the saved path is announced and the
     * loop ends. After cancelDownload, the loop exits following the current chunk with no
     * callback, leaving a partial file.
     */
    private final Runnable mDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDownloadURL == null) return;
            try {
                URL url = new URL(mDownloadURL); //创建URL对象
                HttpURLConnection conn = (HttpURLConnection) url.openConnection(); //http的连接类
                conn.connect(); //建立URL连接
                int fileSize = conn.getContentLength();//获取文件的大小，存放在fileSize变量中
                InputStream inStream = conn.getInputStream(); //获取文件的内容
                // mkdir creates only the last directory level; if it fails, the download ends with
                // no callback.
                File file = new File(mApplication.getExternalFilesDir(null) + "/updateFile/");
                if (!file.exists()) {
                    if (!file.mkdir()) return;
                }

                String fileName = mApplication.getExternalFilesDir(null) + "/updateFile/" + mFileName;
                File updateFile = new File(fileName);
                // Opening the stream truncates any earlier download at the same path.
                FileOutputStream outStream = new FileOutputStream(updateFile);
                int readLength = 0, length;
                byte[] buf = new byte[1 << 10];  //创建一个byte类型的buffer字节数组，大小为1K
                do {
                    length = inStream.read(buf);
                    readLength += length;
                    if (mListener != null)
                        mListener.onDownloading((int) ((float) readLength / fileSize * 100f));
                    // 读完后通知下载完成；取消时不通知
                    if (length <= 0) {
                        if (mListener != null)
                            mListener.onDownloaded(fileName);
                        break;
                    }
                    outStream.write(buf, 0, length); //写入到文件中
                } while (!mCancelDownload);
                outStream.close();
                inStream.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                if (mListener != null)
                    mListener.onCheckUpdate(new CheckError(e.toString()));
            }
        }
    };

    @Override
    public void performDownload() {
        // Without a successful checkAppUpdate there is no URL, so the call does nothing.
        if (mModel == null) return;
        mDownloadURL = mModel.url;
        // Clearing the flag before starting lets a new download run after an earlier cancel.
        mCancelDownload = false;
        Thread thread = new Thread(mDownloadRunnable);
        thread.start();
    }

    @Override
    public void performUpdate() {

    }

    public static class UpdateModel {
        @SerializedName("action_md5")
        public String actionMD5;

        @SerializedName("version")
        public int version;

        @SerializedName("description")
        public String description;

        @SerializedName("url")
        public String url;
    }

    @Override
    public void registerUpdateListener(UpdateInterface.OnUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void unregisterUpdateListener(UpdateInterface.OnUpdateListener listener) {
        // The identity check stops an old listener's unregister from removing a newer one.
        if (listener == mListener) mListener = null;
    }

    @Override
    public void cancelDownload() {
        mCancelDownload = true;
    }
}
