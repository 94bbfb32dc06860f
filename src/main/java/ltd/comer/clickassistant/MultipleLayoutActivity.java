/*
 * Lets the user arrange several actions as a grid of tiles, choose a wallpaper, and bind the
 * arrangement to an NFC tag. onResume loads the saved list into ItemsAdapter, and add, delete and
 * long-press drag change the adapter's list in place while editing is on. Confirming turns editing
 * off and starts an NFC write through the base activity. onNFCFinish saves the list only when the
 * write succeeds, and onNFCDismiss either restores editing or returns RESULT_OK and finishes. The
 * wallpaper is copied into one file under the app's external files directory, which onCreate reads
 * back at start.
 */
package ltd.comer.clickassistant;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.action.ActionModel;
import ltd.comer.clickassistant.util.ui.TapView;

/**
 * 多个Action一个布局
 */
public class MultipleLayoutActivity extends NFCAndLocationActivity {

    private View mAddButtonView;
    private View mPhotoButtonView;
    private View mConfirmButtonView;
    private ActionManager mActionManager;
    private ImageView mWallpaperIv;
    private ItemsAdapter mAdapter;
    private ItemMoveCallback mItemTouchHelperCallback;
    /**
     * Requests read permission for a picked wallpaper when the permission is not yet held; its
     * callback shows and saves the image only if permission is granted.
     */
    private ActivityResultLauncher<String> mReadExternalStorageActivityResultLauncher;
    /**
     * Set only when permission has to be asked first; the permission callback reads it, and a null
     * value makes that callback do nothing.
     */
    private Uri mWallpaperImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_layout);
        RecyclerView itemsRv = findViewById(R.id.multipleItemsRv);
        mAddButtonView = findViewById(R.id.multipleAddButtonCl);
        mPhotoButtonView = findViewById(R.id.multiplePhotoButtonCl);
        mConfirmButtonView = findViewById(R.id.multipleConfirmButtonCl);
        mWallpaperIv = findViewById(R.id.multipleLayoutWallpaperIv);
        mActionManager = ActionManager.getInstance(getApplication());
        mAdapter = new ItemsAdapter(itemsRv, mActionManager);
        // The callback holds the adapter as its contract, so drags it detects reorder mAdapter's
        // list; setEditable later toggles dragging through this same object.
        mItemTouchHelperCallback = new ItemMoveCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(mItemTouchHelperCallback);
        touchHelper.attachToRecyclerView(itemsRv);

        itemsRv.setAdapter(mAdapter);

        // 确认布局
        mConfirmButtonView.setOnClickListener(v -> {
            // Hiding the edit controls and stopping drag and shake freezes the list while the tag
            // is written; onNFCDismiss turns editing back on if the write fails, and onNFCFinish
            // saves mAdapter.mData once it succeeds.
            setEditable(false);
            beginWriteNFC(mActionManager.getActionJumpSchemeUri(null), "请按住快捷按钮已完成设置");
        });

        // 添加Action
        mAddButtonView.setOnClickListener(v -> {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            // A pick comes back as a fragment result with key "select_action_model", which
            // onFragmentResult handles by appending to the list and closing this fragment by its
            // "search_fragment" tag.
            SearchFragment.newInstance(new ActionManager.MultipleAction(mAdapter.mData), mActionManager, supportFragmentManager, this, this)
                    .show(supportFragmentManager, "search_fragment");
        });

        // 检测是否已允许读取外部存储
        mReadExternalStorageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            // Without permission the image is neither shown nor copied, and a null URI means no
            // picked image was waiting.
            if (mWallpaperImageUri != null && isGranted) {
                mWallpaperIv.setImageURI(mWallpaperImageUri);
                saveImage(mWallpaperImageUri);
            }
        });

        // 选择图片
        ActivityResultLauncher<Intent> photoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled picker, a missing intent or a missing data URI each end here without
            // changing the wallpaper.
            if (result.getResultCode() == RESULT_OK) {

                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                // 检测是否已允许读取外部存储
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 无法保存图片，发起权限申请
                    mWallpaperImageUri = uri;
                    mReadExternalStorageActivityResultLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    // With permission already held, the image is shown at once and copied in the
                    // background.
                    mWallpaperIv.setImageURI(uri);
                    saveImage(uri);
                }

            }
        });

        // 设置显示图片
        mPhotoButtonView.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(MultipleLayoutActivity.this, mPhotoButtonView);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.menu_photo, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.photoSetAction:
                        // ACTION_PICK on the media store's images opens a picker whose chosen URI
                        // arrives in photoActivityResultLauncher's callback above.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoActivityResultLauncher.launch(intent);
                        return true;
                    case R.id.photoRevertAction:
                        // Revert deletes the saved copy; the default drawable is shown only if the
                        // delete succeeds, so a failed delete leaves the custom image on screen
                        // and on disk.
                        File file = new File(getExternalFilesDir(null) + "/wallpaper");
                        if (file.exists()) {
                            if (file.delete()) {
                                mWallpaperIv.setImageResource(R.drawable.wallpaper);
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();

        });
        // This must follow the creation of mAdapter and mItemTouchHelperCallback, which
        // setEditable uses, and must come before the early return below so that editing starts on
        // even with no saved wallpaper.
        setEditable(true);

        // Same path that saveImage writes and revert deletes; when the file is missing, the
        // layout's own wallpaper stays.
        File file = new File(getExternalFilesDir(null) + "/wallpaper");
        if (!file.exists()) {
            return;
        }
        // decodeStream returns null for data it cannot decode; an IOException is only logged and
        // the activity carries on.
        try (FileInputStream wallpaperStream = new FileInputStream(file)) {
            mWallpaperIv.setImageBitmap(BitmapFactory.decodeStream(wallpaperStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the picked image into the wallpaper file on a new thread, so reading from the content
     * resolver stays off the UI thread. An existing file is deleted first, and if that delete
     * fails the copy is skipped and the old file stays. An IOException is only logged.
     */
    private void saveImage(Uri uri) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    File file = new File(getExternalFilesDir(null) + "/wallpaper");
                    if (file.exists()) {
                        if (!file.delete()) return;
                    }
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int num;
                    // A 2500-byte image is copied as 1024, 1024 and 452 bytes; then read returns
                    // -1 and the loop ends.
                    while ((num = inputStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, num);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 读取数据
        ArrayList<ActionModel> actionModels = mActionManager.loadMultipleModeActions();
        if (actionModels == null) {
            actionModels = new ArrayList<>();
        }
        // setData only takes the first list it is given, so resuming later keeps the list as
        // edited rather than reloading it.
        mAdapter.setData(actionModels);
    }

    /**
     * Switches between edit and view mode. The three buttons are hidden with INVISIBLE, so they
     * keep their space; long-press drag is turned on or off; and the tiles start or stop shaking.
     */
    public void setEditable(boolean isEditable) {
        if (isEditable) {
            mAddButtonView.setVisibility(View.VISIBLE);
            mPhotoButtonView.setVisibility(View.VISIBLE);
            mConfirmButtonView.setVisibility(View.VISIBLE);
        } else {
            mAddButtonView.setVisibility(View.INVISIBLE);
            mPhotoButtonView.setVisibility(View.INVISIBLE);
            mConfirmButtonView.setVisibility(View.INVISIBLE);
        }
        mItemTouchHelperCallback.setDragEnable(isEditable);
        mAdapter.setShake(isEditable);
    }

    @Override
    String onNFCFinish(boolean isSuccess) {
        // The returned text is passed by confirmNFC in the base class to the NFC dialog's
        // indicate; a failed write saves nothing.
        if (!isSuccess) {
            return "设置失败，请返回重试";
        }

        if (mAdapter.mData == null) {
            throw new AssertionError("mAdapter.mData为空");
        }
        // The list is stored only after the write to the tag has succeeded.
        ActionManager.getInstance(getApplication()).saveMultipleModeActions(mAdapter.mData);

        return "已完成设置";
    }

    @Override
    void onNFCDismiss(boolean isSuccess) {
        // On failure the user goes back to edit mode to try again; on success the caller gets
        // RESULT_OK with the confirm_edit_multiple_layout flag and this activity closes.
        if (!isSuccess) {
            setEditable(true);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("confirm_edit_multiple_layout", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // The base class handles "request_location"; this override adds the result of picking an
        // action.
        super.onFragmentResult(requestKey, result);
        switch (requestKey) {
            case "select_action_model": {
                // The picked action arrives as JSON under "action_mode" and is parsed with
                // ActionManager's Gson.
                ActionModel actionModel = mActionManager.getGson().fromJson(result.getString("action_mode"), ActionModel.class);
                if (actionModel == null) {
                    throw new AssertionError("actionMode为空");
                }
                mAdapter.addData(actionModel);
                // The search fragment is looked up by the tag used when it was shown and closed
                // once the action is added; if it is already gone, nothing more happens.
                SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search_fragment");
                if (searchFragment != null) {
                    searchFragment.dismiss();
                }
                break;
            }
        }
    }

    /**
     * Grid adapter over the editable list of actions. The activity reads mData to save it and to
     * build the search action, so every add, move and delete here changes what gets saved. It also
     * implements the drag contract that ItemMoveCallback calls.
     */
    public static class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.VH> implements ItemTouchHelperContract {

        private final ActionManager mActionManager;
        private final RecyclerView mRecyclerView;
        private ArrayList<ActionModel> mData;
        private boolean mIsShake;
        /**
         * Extra shake time in milliseconds, stepped for each holder that starts shaking so that
         * neighbouring tiles move out of step; see VH.setEditable.
         */
        private long mAnimDurationCompute = 0;

        public ItemsAdapter(RecyclerView recyclerView, ActionManager actionManager) {
            mRecyclerView = recyclerView;
            mActionManager = actionManager;
        }

        public void setData(ArrayList<ActionModel> data) {
            if (mData == null) {
                mData = data;
                notifyItemRangeChanged(0, data.size());
            }
        }

        /**
         * Requires setData to have run first, since mData starts null; the new item goes at the
         * end, at index size - 1.
         */
        public void addData(ActionModel actionModel) {
            mData.add(actionModel);
            notifyItemInserted(mData.size() - 1);
        }

        // 只更新当前可见项的抖动状态
        public void setShake(boolean isShake) {
            // Rows not visible now get the flag later from onBindViewHolder, which reads mIsShake.
            mIsShake = isShake;
            // Assumes a GridLayoutManager is attached; any other layout manager would fail this
            // cast.
            int firstVisibleItemPosition = ((GridLayoutManager) Objects.requireNonNull(mRecyclerView.getLayoutManager())).findFirstVisibleItemPosition();
            int lastVisibleItemPosition = ((GridLayoutManager) Objects.requireNonNull(mRecyclerView.getLayoutManager())).findLastVisibleItemPosition();
            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; ++i) {
                // A position in the visible range may have no holder, and such a position is
                // skipped.
                VH holder = (VH) mRecyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null)
                    holder.setEditable(mIsShake);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View holderView = layoutInflater.inflate(R.layout.recycler_item_multiple_layout, parent, false);

            return new VH(holderView);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemsAdapter.VH holder, int position) {
            // Setting the shake state on every bind keeps recycled holders in step with mIsShake.
            holder.setEditable(mIsShake);
            holder.setData(mData.get(position));
        }

        @Override
        public int getItemCount() {
            // Zero until setData runs, so the grid is empty before the first onResume.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            // For [A, B, C] moved from 0 to 2: removing A gives [B, C], and inserting at 2 gives
            // [B, C, A].
            mData.add(toPosition, mData.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRowClear(RecyclerView.ViewHolder viewHolder) {
            // Lets the tap view reset its own state when a drag ends; clearView in
            // ItemMoveCallback calls this.
            VH itemsViewHolder = (VH) viewHolder;
            itemsViewHolder.onMoveClear();
        }

        /**
         * Inner rather than static so that its listeners can reach mActionManager,
         * mAnimDurationCompute and onItemDeleteTap of the owning adapter.
         */
        public class VH extends RecyclerView.ViewHolder {
            private final TapView layoutTapView;
            private final View deleteButtonCl;
            private final TextView nameTv;
            private final ImageView iconIv;
            private final ImageView belongsToIconIv;
            private final TextView belongsToTv;
            private final View iconIvMcv;
            private final Animation animShake;
            /**
             * The model bound last; delete and tap use it, and the icon callbacks compare against
             * it to drop results for a model no longer shown.
             */
            private ActionModel model;

            public VH(View itemView) {
                super(itemView);
                layoutTapView = itemView.findViewById(R.id.multipleLayoutTapView);
                deleteButtonCl = itemView.findViewById(R.id.multipleDeleteButtonCl);
                nameTv = itemView.findViewById(R.id.multipleLayoutNameTv);
                belongsToIconIv = itemView.findViewById(R.id.multipleLayoutBelongsToIconIv);
                belongsToTv = itemView.findViewById(R.id.multipleLayoutBelongsToTv);
                iconIv = itemView.findViewById(R.id.multipleLayoutIconIv);
                iconIvMcv = itemView.findViewById(R.id.multipleLayoutIconIvMcv);
                animShake = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.shake);
                deleteButtonCl.setOnClickListener(v -> {
                    onItemDeleteTap(this);
                });
                layoutTapView.setOnClickListener(v -> {
                    // Tapping a tile runs the bound action through ActionManager, with the hosting
                    // activity.
                    mActionManager.performJump(model, (Activity) v.getContext());
                });
            }

            public void setData(ActionModel actionModel) {

                this.model = actionModel;
                nameTv.setText(actionModel.actionName);
                // The label joins belongsTo and tags.client with toString, while the icon key
                // below uses their toFormatString forms.
                belongsToTv.setText(actionModel.belongsTo.toString() + actionModel.tags.client.toString());

                // 设置归属图标
                mActionManager.loadBelongsToTagIconData("tag_" + actionModel.belongsTo.toFormatString() + "_" + actionModel.tags.client.toFormatString(), String.valueOf(actionModel.hashCode()), (isSuccess, data, bitmap) -> {
                    // The bitmap is applied only when the tag handed back is that of the model now
                    // bound. It is posted to the UI thread before the view is touched.
                    if (isSuccess && data.equals(String.valueOf(model.hashCode()))) {
                        ((Activity) (itemView.getContext())).runOnUiThread(() -> {
                            belongsToIconIv.setImageBitmap(bitmap);
                        });
                    }
                });

                // 设置图标 设置图标时先隐藏，防止未加载完成就显示，影响用户体验
                iconIvMcv.setVisibility(View.INVISIBLE);
                // Same hash-code check as above; only a matching successful result makes the
                // hidden icon visible again, so a failed load leaves it hidden.
                mActionManager.loadIconData(actionModel.iconName, String.valueOf(actionModel.hashCode()), (isSuccess, data, bitmap) -> {
                    if (isSuccess && data.equals(String.valueOf(model.hashCode()))) {
                        ((Activity) (itemView.getContext())).runOnUiThread(() -> {
                            iconIv.setImageBitmap(bitmap);
                            iconIvMcv.setVisibility(View.VISIBLE);
                        });
                    }
                });
            }

            public void setEditable(boolean isEditable) {
                if (isEditable) {
                    deleteButtonCl.setVisibility(View.VISIBLE);
                    // With the counter starting at 0, successive holders get 120, 125, 130, 135
                    // and 140 ms; after 140 the counter reaches 25, which is over 20, so it resets
                    // and the cycle repeats.
                    animShake.setDuration(120 + mAnimDurationCompute);
                    mAnimDurationCompute += 5;
                    if (mAnimDurationCompute > 20) {
                        mAnimDurationCompute = 0;
                    }
                    itemView.startAnimation(animShake);
                } else {
                    // clearAnimation stops the shake at once.
                    deleteButtonCl.setVisibility(View.INVISIBLE);
                    itemView.clearAnimation();
                }
            }

            public void onMoveClear() {
                layoutTapView.onMoveClear();
            }
        }

        /**
         * Finds the row by the holder's model rather than by its adapter position, using equals;
         * with equal duplicates, the first one is removed. A model not in the list throws.
         */
        private void onItemDeleteTap(VH holder) {
            int index = mData.indexOf(holder.model);
            if (index < 0) {
                throw new AssertionError("index错误");
            }
            mData.remove(index);
            notifyItemRemoved(index);
        }
    }

    public interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);

        void onRowClear(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Inner so that it can use the activity's getSystemService for the vibrator; it is built in
     * onCreate after super.onCreate.
     */
    public class ItemMoveCallback extends ItemTouchHelper.Callback {


        private final ItemTouchHelperContract mContract;
        private final Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        /**
         * Starts true and is switched by setEditable; ItemTouchHelper checks it before starting a
         * long-press drag, so a change applies to the next drag.
         */
        private boolean mIsEnableDrag = true;

        public ItemMoveCallback(ItemTouchHelperContract contract) {
            mContract = contract;
        }

        public void setDragEnable(boolean isEnable) {
            mIsEnableDrag = isEnable;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return mIsEnableDrag;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            // A short buzz marks the start of a drag; the change back to idle at its end is
            // silent.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                mVibrator.vibrate(5);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            mContract.onRowClear(viewHolder);
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Tiles can be dragged in all four directions across the grid, and swiping is off, so
            // onSwiped is not reached.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // Each swap step buzzes briefly and moves the item in the adapter's list; returning
            // true tells ItemTouchHelper the move took place.
            mVibrator.vibrate(2);
            mContract.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
}
