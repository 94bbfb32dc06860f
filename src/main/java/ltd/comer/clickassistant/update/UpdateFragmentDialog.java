/*
 * Dialog that shows the update description and drives download and installation through the
 * UpdateManager singleton. One tap area acts as a three-state button: idle starts a download,
 * downloading cancels it and closes the dialog, and downloaded launches the package installer. The
 * fragment registers as the manager's listener on every resume and unregisters on destroy. Manager
 * callbacks can arrive on worker threads, so the completion and error handlers post view changes
 * to the UI thread and skip them once the fragment is detached.
 */
package ltd.comer.clickassistant.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import ltd.comer.clickassistant.R;

public class UpdateFragmentDialog extends DialogFragment implements UpdateInterface.OnUpdateListener {

    public static final String FRAGMENT_TAG_UPDATE = "update_fragment";

    private static final String KEY_UPDATE_DESCRIPTION = "update_description";

    Dialog mDialog;
    View mRootView;
    TextView mUpdateDescriptionTv;
    ImageView mIconIv;
    TextView mUpdatePerformBt;
    ProgressBar mUpdatePb;
    UpdateInterface.Performer mUpdatePerformer;

    boolean isDownloaded;
    boolean isDownloading;
    String apkPath;

    public UpdateFragmentDialog() {
    }

    /**
     * The description travels in the arguments bundle, so it survives fragment re-creation.
     * onResume throws when the arguments are missing, so create the dialog through this factory.
     */
    public static UpdateFragmentDialog newInstance(String updateDescription) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_UPDATE_DESCRIPTION, updateDescription);
        UpdateFragmentDialog updateAppFragmentDialog = new UpdateFragmentDialog();
        updateAppFragmentDialog.setArguments(bundle);
        return updateAppFragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The layout is inflated only when the dialog is shown, which is why view lookups wait for
        // onResume.
        builder.setView(R.layout.fragment_dialog_update);
        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mRootView doubles as a first-run flag: views, the tap handler and the performer are set
        // up once, while registration below runs on each resume.
        if (mRootView == null) {
            Window window = mDialog.getWindow();
            window.setLayout(getResources().getDimensionPixelSize(R.dimen.update_dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(R.drawable.background_update_fragment);
            mDialog.setCanceledOnTouchOutside(true);
            mRootView = mDialog.findViewById(R.id.updateRootViewCl);
            mUpdateDescriptionTv = mRootView.findViewById(R.id.updateDescriptionTv);
            mUpdatePerformBt = mRootView.findViewById(R.id.updatePerformBt);
            mUpdatePb = mRootView.findViewById(R.id.updatePb);
            mIconIv = mRootView.findViewById(R.id.updateIconIv);
            mUpdatePb.setVisibility(View.GONE);

            // While downloading, a tap unregisters before dismissing, so later progress callbacks
            // don't reach a closing fragment.
            mRootView.findViewById(R.id.updatePerformTapView).setOnClickListener(v -> {
                if (isDownloading) {
                    mUpdatePerformer.cancelDownload();
                    mUpdatePerformer.unregisterUpdateListener(UpdateFragmentDialog.this);
                    dismiss();
                } else if (isDownloaded) {
                    install();
                } else {
                    mUpdatePb.setVisibility(View.VISIBLE);
                    isDownloading = true;
                    mUpdatePerformBt.setText("下载中");
                    mIconIv.setImageResource(R.drawable.baseline_cloud_download_black_48);
                    // Outside taps are blocked during a download, so the dialog can only close
                    // through the cancel path, which also stops the transfer.
                    mDialog.setCanceledOnTouchOutside(false);
                    mUpdatePerformer.performDownload();
                    ((ImageView) mRootView.findViewById(R.id.updateButtonArrowIv)).setImageResource(R.mipmap.xmark);
                }
            });

            mUpdatePerformBt.setText("下载");


            Bundle bundle = getArguments();
            if (bundle == null) throw new AssertionError();

            mUpdateDescriptionTv.setText(bundle.getString(KEY_UPDATE_DESCRIPTION));

            // The shared manager still holds the model from an earlier checkAppUpdate; without
            // that model, performDownload does nothing.
            mUpdatePerformer = UpdateManager.getInstance(requireActivity().getApplication());

        }
        // The manager keeps a single listener, so registering here replaces whatever it held
        // before.
        mUpdatePerformer.registerUpdateListener(this);
    }

    @Override
    public void onCheckUpdate(CheckResult result) {
        // A failed download arrives as a CheckError; the button offers the download again.
        if (!(result instanceof CheckError) || !isDownloading) return;
        isDownloading = false;
        requireActivity().runOnUiThread(() -> {
            if (isAdded()) {
                mUpdatePb.setVisibility(View.GONE);
                mUpdatePerformBt.setText("下载");
                mIconIv.setImageResource(R.mipmap.arrow_up_circle);
                ((ImageView) mRootView.findViewById(R.id.updateButtonArrowIv)).setImageResource(R.mipmap.chevron_forward);
                mDialog.setCanceledOnTouchOutside(true);
            }
        });
    }

    @Override
    public void onDownloading(int percent) {
        // percent is computed by the manager from bytes read over the reported content length.
        mUpdatePb.setProgress(percent);
    }

    @Override
    public void onDownloaded(String pathName) {
        // The flags change immediately, so the next tap installs even if the posted UI update has
        // not run yet.
        isDownloaded = true;
        isDownloading = false;
        apkPath = pathName;
        requireActivity().runOnUiThread(() -> {
            if (isAdded()) {
                mUpdatePb.setProgress(100);
                mUpdatePerformBt.setText("安装");
                ((ImageView) mRootView.findViewById(R.id.updateButtonArrowIv)).setImageResource(R.mipmap.chevron_forward);
                mDialog.setCanceledOnTouchOutside(true);
            }
        });
    }

    /**
     * Reached only after onDownloaded has set apkPath; returns quietly if that file no longer
     * exists.
     */
    private void install() {
        File apk = new File(apkPath);
        if (!apk.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //版本在7.0以上是不能直接通过uri访问的

            // setFlags replaces all flags, so this branch carries only the read grant the
            // installer needs for the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //参数一：上下文, 参数二：在AndroidManifest中的android:authorities值, 参数三：共享的文件
            Uri contentUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".update", apk);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // A plain file URI needs no grant, so this branch sets only the new-task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        requireActivity().startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager drops this dialog only if it is still the registered listener.
        mUpdatePerformer.unregisterUpdateListener(this);
    }

}
