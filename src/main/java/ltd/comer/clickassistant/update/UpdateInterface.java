/*
 * Contract between the update UI and the updater: Performer holds the actions, and
 * OnUpdateListener receives check results, download progress and the saved file path.
 */
package ltd.comer.clickassistant.update;

public interface UpdateInterface {
    interface Performer {
        void registerUpdateListener(OnUpdateListener listener);

        void unregisterUpdateListener(OnUpdateListener listener);

        void checkAppUpdate();

        void performUpdate();

        void performDownload();

        void cancelDownload();
    }

    interface OnUpdateListener {
        void onCheckUpdate(CheckResult result);


        /** 下载 */
        void onDownloading(int percent);
        void onDownloaded(String pathName);
    }
}
