/*
 * Main screen for configuring what the NFC shortcut button does, and for acting on the tag when a
 * scan launches the app. It previews the single saved action and a fixed twelve-slot grid of
 * multiple-mode actions, and marks which mode is active. Picking an action through the search
 * dialog arrives as a fragment result that starts an NFC write; a successful write saves the
 * action and switches to Single. A confirmed result from MultipleLayoutActivity switches to
 * Multiple. A launch by an NDEF intent with the expected URI performs the jump once, as
 * JumpActivity does. Any other resume registers for update callbacks and checks for updates once
 * per instance.
 */
package ltd.comer.clickassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.action.ActionModel;
import ltd.comer.clickassistant.update.CheckResult;
import ltd.comer.clickassistant.update.CheckSuccess;
import ltd.comer.clickassistant.update.UpdateFragmentDialog;
import ltd.comer.clickassistant.update.UpdateInterface;
import ltd.comer.clickassistant.update.UpdateManager;

public class MainActivity extends NFCAndLocationActivity
    implements UpdateInterface.OnUpdateListener {
  /**
   * Boolean extra read from the grid editor's result. Only true switches the app to Multiple mode.
   */
  public static final String BUNDLE_KEY_EDIT_MULTIPLE_LAYOUT_CONFIRM =
      "confirm_edit_multiple_layout";
  private ActionManager mActionManager;
  /**
   * Action shown in the single preview. Null means none is saved, and the preview then shows the
   * init text instead.
   */
  private ActionModel mSingleModeModel;
  /**
   * Actions for the twelve preview slots. This list may be null or shorter than twelve.
   */
  private ArrayList<ActionModel> mMultipleModeModels;
  /**
   * Mode shown as checked. It is never null after onCreate, because a missing saved mode becomes
   * Single.
   */
  private ActionManager.Action.ActionMode mCurrentActionMode;
  private TextView mSingleModeActionNameTv;
  private ImageView mSingleModeActionBelongsToIconIv;
  private TextView mSingleModeActionBelongsToTv;
  private View mSingleModeContainerCheckedMcv;
  private View mMultipleModeContainerCheckedMcv;
  private View mSingleModeButtonCheckedIv;
  private TextView mSingleModeInitTv;
  private View mMultipleModeButtonCheckedIv;
  /**
   * Makes the update check run once per instance, even though the listener is registered on every
   * resume.
   */
  private boolean mIsCheckUpdate;
  /**
   * Marks that the NFC jump has already run for this instance.
   */
  private boolean mIsJumped;
  /**
   * Action picked for the tag write. It is set before beginWriteNFC, and both NFC callbacks treat
   * null as impossible.
   */
  private ActionModel mNFCModel;
  private RecyclerView mMultipleModeContainerRv;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mActionManager = ActionManager.getInstance(getApplication());

    setContentView(R.layout.activity_main);

    mSingleModeActionNameTv = findViewById(R.id.mainSingleModeNameTv);
    mSingleModeActionBelongsToIconIv = findViewById(R.id.mainSingleModeBelongsToIv);
    mSingleModeActionBelongsToTv = findViewById(R.id.mainSingleModeBelongsToTv);
    mSingleModeContainerCheckedMcv = findViewById(R.id.mainSingleModeContainerCheckedMcv);
    mMultipleModeContainerCheckedMcv = findViewById(R.id.mainMultipleModeContainerCheckedMcv);
    mSingleModeButtonCheckedIv = findViewById(R.id.mainSingleModeButtonCheckedIv);
    mSingleModeInitTv = findViewById(R.id.mainSingleModeInitTv);
    mMultipleModeButtonCheckedIv = findViewById(R.id.mainMultipleModeButtonCheckedIv);
    mMultipleModeContainerRv = findViewById(R.id.mainMultipleModeContainerRv);
    // Keeps the preview grid from scrolling, so it stays a still picture of the saved layout.
    mMultipleModeContainerRv.suppressLayout(true);

    findViewById(R.id.mainCheckButtonPositionCl).setOnClickListener(v -> {
      Intent intent = new Intent(this, CheckNFCActivity.class);
      startActivity(intent);
    });

    View singleModeContainerCl = findViewById(R.id.mainSingleModeContainerCl);
    singleModeContainerCl.setOnClickListener(v -> {
      FragmentManager fragmentManager = getSupportFragmentManager();
      // The dialog is shown under the tag search_fragment, which onNFCDismiss uses to find and
      // close it. mSingleModeModel may be null here when nothing is saved yet.
      SearchFragment searchFragment = SearchFragment.newInstance(new ActionManager.SingleAction(mSingleModeModel), mActionManager, fragmentManager, this, this);
      searchFragment.show(fragmentManager, "search_fragment");
    });

    // Registered in onCreate because result launchers must be registered before the activity
    // reaches the started state.
    ActivityResultLauncher<Intent> multipleActivityResultLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
              // A cancelled edit, a result with no data, or a result without the confirm extra
              // leaves the mode and previews unchanged.
              if (result.getResultCode() != Activity.RESULT_OK) {
                return;
              }
              Intent resultData = result.getData();
              if (resultData == null) {
                return;
              }
              if (resultData.getBooleanExtra(BUNDLE_KEY_EDIT_MULTIPLE_LAYOUT_CONFIRM, false)) {
                mCurrentActionMode = ActionManager.Action.ActionMode.Multiple;
                // The mode is both kept in the field for the UI and persisted through
                // ActionManager. The grid is then reloaded, since the editor may have changed it.
                mActionManager.switchActionMode(ActionManager.Action.ActionMode.Multiple);
                mMultipleModeModels = mActionManager.loadMultipleModeActions();
                updateMultipleModePreview();
                updateCheckState();
              }
            });
    View multiActionContainerCl = findViewById(R.id.mainMultipleModeContainerCl);
    multiActionContainerCl.setOnClickListener(v -> {
      Intent intent = new Intent(this, MultipleLayoutActivity.class);
      multipleActivityResultLauncher.launch(intent);
    });

    mCurrentActionMode = mActionManager.loadActionMode();
    if (mCurrentActionMode == null) {
      mCurrentActionMode = ActionManager.Action.ActionMode.Single;
    }
    mSingleModeModel = mActionManager.loadSingleModeAction();
    mMultipleModeModels = mActionManager.loadMultipleModeActions();
    updateSingleModePreview();
    updateMultipleModePreview();
    updateCheckState();
  }

  @Override
  public void onResume() {
    super.onResume();

    Intent intent = getIntent();
    // Only an NDEF-discovered launch whose URI has scheme weixin, host dl and path /business/
    // triggers the jump. Any other launch falls through to the update check below.
    if (intent != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
      Uri uri = intent.getData();
      if (uri != null && uri.getScheme().equals("weixin") && uri.getHost().equals("dl") && uri.getPath().equals("/business/")) {
        // The jump runs once per activity instance. A later resume, e.g. back from the jumped-to
        // app, keeps the screen as it is. With no saved mode, onCreate has chosen Single.
        if (mIsJumped) {
          return;
        }
        mIsJumped = true;
        switch (mCurrentActionMode) {
          case Single: {
            ActionModel actionModel = mActionManager.loadSingleModeAction();
            if (actionModel != null) {
              mActionManager.performJump(actionModel, this);
            }
            break;
          }
          case Multiple: {
            setupJumpMultipleModeLayout();
            break;
          }
        }
        // Returning here skips the update listener and the update check when the screen was
        // launched by NFC.
        return;
      }
    }

    // Registered on every resume and removed in onPause, so update callbacks arrive only while
    // this screen is in front.
    UpdateManager.getInstance(getApplication()).registerUpdateListener(this);
    if (!mIsCheckUpdate) {
      mIsCheckUpdate = true;
      UpdateManager.getInstance(getApplication()).checkAppUpdate();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    UpdateManager.getInstance(getApplication()).unregisterUpdateListener(this);
  }

  /**
   * Builds the same view as JumpActivity: the saved grid with its button bar hidden, over the
   * optional wallpaper.
   */
  private void setupJumpMultipleModeLayout() {
    ViewStub jumpMultipleModeLayoutVs = findViewById(R.id.mainJumpMultipleModeLayout);
    View multipleModeLayout = jumpMultipleModeLayoutVs.inflate();
    RecyclerView jumpMultipleItemsRv = multipleModeLayout.findViewById(R.id.multipleItemsRv);
    MultipleLayoutActivity.ItemsAdapter jumpMultipleItemsAdapter = new MultipleLayoutActivity.ItemsAdapter(jumpMultipleItemsRv, mActionManager);
    jumpMultipleItemsRv.setAdapter(jumpMultipleItemsAdapter);
    jumpMultipleItemsAdapter.setData(mActionManager.loadMultipleModeActions());
    multipleModeLayout.findViewById(R.id.multipleButtonsCl).setVisibility(View.GONE);

    File wallpaperFile = new File(getExternalFilesDir(null) + "/wallpaper");
    if (!wallpaperFile.exists()) {
      return;
    }
    try (FileInputStream wallpaperStream = new FileInputStream(wallpaperFile)) {
      ((ImageView) findViewById(R.id.multipleLayoutWallpaperIv)).setImageBitmap(BitmapFactory.decodeStream(wallpaperStream));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  String onNFCFinish(boolean isSuccess) {
    if (!isSuccess) {
      return "设置失败，请返回重试";
    }
    if (mNFCModel == null) {
      throw new AssertionError("mNFCAction为空");
    }
    ActionManager.getInstance(getApplication()).saveSingleModeAction(mNFCModel);
    return "已完成设置";
  }

  @Override
  void onNFCDismiss(boolean isSuccess) {
    if (!isSuccess) {
      return;
    }
    if (mNFCModel == null) {
      throw new AssertionError("mNFCActionMode为空");
    }
    // Closes the search dialog if it is still shown, since the pick has now been written.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("search_fragment");
    if (fragment != null) {
      ((SearchFragment) fragment).dismiss();
    }
    // Switches to Single: the field, the saved mode and the preview all follow the action just
    // written.
    mCurrentActionMode = ActionManager.Action.ActionMode.Single;
    mSingleModeModel = mNFCModel;
    mActionManager.switchActionMode(ActionManager.Action.ActionMode.Single);
    updateSingleModePreview();
    updateCheckState();
  }

  private void updateSingleModePreview() {
    if (mSingleModeModel == null) {
      mSingleModeInitTv.setVisibility(View.VISIBLE);
      mSingleModeActionNameTv.setVisibility(View.INVISIBLE);
      mSingleModeActionBelongsToTv.setVisibility(View.INVISIBLE);
      mSingleModeActionBelongsToIconIv.setVisibility(View.INVISIBLE);
    } else {
      mSingleModeInitTv.setVisibility(View.INVISIBLE);
      mSingleModeActionNameTv.setVisibility(View.VISIBLE);
      mSingleModeActionBelongsToTv.setVisibility(View.VISIBLE);
      mSingleModeActionBelongsToIconIv.setVisibility(View.VISIBLE);
      mSingleModeActionNameTv.setText(mSingleModeModel.actionName);
      // The label joins the two toString results with no separator.
      mSingleModeActionBelongsToTv.setText(mSingleModeModel.belongsTo.toString() + mSingleModeModel.tags.client.toString());
      // The icon key is "tag_" plus the two format strings joined by "_". The model's hash code is
      // passed as a flag, and the callback compares it with the current field. If another action
      // was set before loading finished, the old icon is dropped.
      mActionManager.loadBelongsToTagIconData("tag_" + mSingleModeModel.belongsTo.toFormatString() + "_" + mSingleModeModel.tags.client.toFormatString(), String.valueOf(mSingleModeModel.hashCode()), (isSuccess, flag, belongsToIconBitmap) -> {
        if (isSuccess && flag.equals(String.valueOf(mSingleModeModel.hashCode()))) {
          runOnUiThread(() -> mSingleModeActionBelongsToIconIv.setImageBitmap(belongsToIconBitmap));
        }
      });
    }
  }

  private void updateMultipleModePreview() {
    // Setting a new adapter, rather than notifying the old one, rebinds all twelve slots from
    // mMultipleModeModels.
    mMultipleModeContainerRv.setAdapter(new MultiplePreviewAdapter());
  }

  private void updateCheckState() {
    // Exactly one mode's highlight views are visible at any time.
    if (mCurrentActionMode == ActionManager.Action.ActionMode.Single) {
      mSingleModeContainerCheckedMcv.setVisibility(View.VISIBLE);
      mSingleModeButtonCheckedIv.setVisibility(View.VISIBLE);
      mMultipleModeContainerCheckedMcv.setVisibility(View.INVISIBLE);
      mMultipleModeButtonCheckedIv.setVisibility(View.INVISIBLE);
    } else {
      mSingleModeContainerCheckedMcv.setVisibility(View.INVISIBLE);
      mSingleModeButtonCheckedIv.setVisibility(View.INVISIBLE);
      mMultipleModeContainerCheckedMcv.setVisibility(View.VISIBLE);
      mMultipleModeButtonCheckedIv.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
    super.onFragmentResult(requestKey, result);

    switch (requestKey) {
      case "select_action_model": {
        // The picked model arrives as JSON under the key action_mode and is parsed with
        // ActionManager's Gson.
        ActionModel actionModel = mActionManager.getGson().fromJson(result.getString("action_mode"), ActionModel.class);
        if (actionModel == null) {
          throw new AssertionError("actionMode为空");
        }
        mNFCModel = actionModel;
        // The tag gets the URI returned for a null argument, not the picked action itself. The
        // action waits in mNFCModel until the write completes.
        beginWriteNFC(mActionManager.getActionJumpSchemeUri(null), "请按住快捷按钮已完成设置");
        break;
      }
    }
  }

  @Override
  public void onCheckUpdate(CheckResult checkResult) {
    // Update results are handled on the UI thread, because they show a dialog or start a sync.
    runOnUiThread(() -> {
      if (!(checkResult instanceof CheckSuccess)) {
        return;
      }
      // An update dialog already showing under update_fragment is not shown a second time.
      if (getSupportFragmentManager().findFragmentByTag("update_fragment") != null) {
        return;
      }
      CheckSuccess checkSuccess = (CheckSuccess) checkResult;
      // A newer published version shows the update dialog. Otherwise, for example version 4
      // against current version 4, the app syncs its actions against the published actionMD5.
      if (checkSuccess.update.version > checkSuccess.currentVersion) {
        UpdateFragmentDialog updateFragmentDialog = UpdateFragmentDialog.newInstance(checkSuccess.update.description);
        updateFragmentDialog.show(getSupportFragmentManager(), "update_fragment");
      } else {
        mActionManager.syncData(checkSuccess.update.actionMD5);
      }
    });
  }

  @Override
  public void onDownloading(int progress) {

  }

  @Override
  public void onDownloaded(String filePathname) {

  }

  /**
   * Fixed twelve-slot preview. Slots past the end of the loaded list bind as blank; with five
   * actions, positions 5 to 11 are empty, and all twelve are empty when the list is null.
   */
  public class MultiplePreviewAdapter extends RecyclerView.Adapter<MultiplePreviewAdapter.VH> {

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_main_multiple_mode, parent, false));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull MultiplePreviewAdapter.VH holder, int position) {
      if (mMultipleModeModels == null || position >= mMultipleModeModels.size()) {
        holder.setData(null);
      } else {
        holder.setData(mMultipleModeModels.get(position));
      }
    }

    @Override
    public int getItemCount() {
      // Always twelve cells, however many actions are saved.
      return 12;
    }


    public class VH extends RecyclerView.ViewHolder {
      TextView nameTv;
      ImageView belongsToIconIv;
      TextView belongsToTv;

      public VH(@NonNull View itemView) {
        super(itemView);
        nameTv = itemView.findViewById(R.id.mainMultiplePreviewNameTv);
        belongsToIconIv = itemView.findViewById(R.id.mainMultiplePreviewBelongsToIv);
        belongsToTv = itemView.findViewById(R.id.mainMultiplePreviewBelongsToTv);
      }

      public void setData(ActionModel actionModel) {
        // Null hides all three views to show an empty slot. Views are recycled, so a cell that
        // showed an action must be hidden again here.
        if (actionModel == null) {
          nameTv.setVisibility(View.INVISIBLE);
          belongsToIconIv.setVisibility(View.INVISIBLE);
          belongsToTv.setVisibility(View.INVISIBLE);
        } else {
          nameTv.setVisibility(View.VISIBLE);
          belongsToIconIv.setVisibility(View.VISIBLE);
          belongsToTv.setVisibility(View.VISIBLE);
          nameTv.setText(actionModel.actionName);
          belongsToTv.setText(actionModel.belongsTo.toString() + actionModel.tags.client.toString());
          // Same icon lookup as the single preview, but the flag is compared with this holder's
          // captured model, and the icon is set on the UI thread when loading succeeds.
          mActionManager.loadBelongsToTagIconData("tag_" + actionModel.belongsTo.toFormatString() + "_" + actionModel.tags.client.toFormatString(), String.valueOf(actionModel.hashCode()), (isSuccess, flag, belongsToIconBitmap) -> {
            if (isSuccess && flag.equals(String.valueOf(actionModel.hashCode()))) {
              runOnUiThread(() -> belongsToIconIv.setImageBitmap(belongsToIconBitmap));
            }
          });
        }
      }
    }
  }

}
