/*
 * Shows action models in a bottom sheet, grouped under section headers, and reports the one the
 * user taps back to the host as a fragment result. newInstance turns the Action into JSON inside
 * the arguments and registers one listener for both request keys. onCreateView reads that Action
 * back, loads the local data off the UI path, fills the adapter, and half a second later asks for
 * the location. A location fix adds a "推荐" block at the top of the list, taken from the section
 * whose key equals the administrative area. Typing highlights matching characters and scrolls to
 * the first match, and each tap goes through notifyChange, which decides whether to emit a result.
 */
package ltd.comer.clickassistant;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ltd.comer.clickassistant.action.ActionManager;
import ltd.comer.clickassistant.action.ActionModel;
import ltd.comer.clickassistant.util.LocationUtil;

public class SearchFragment extends BottomSheetDialogFragment {

    public static final String REQUEST_KEY_SEARCH_SELECT_ACTION_MODEL = "select_action_model";
    /**
     * Used twice: as the arguments key for the incoming Action JSON and as the result-bundle key
     * for the chosen ActionModel JSON.
     */
    public static final String BUNDLE_KEY_SELECT_ACTION_MODEL = "action_mode";
    /**
     * Sent with an empty bundle when location permission is missing, so the host can react.
     */
    public static final String REQUEST_KEY_REQUEST_LOCATION_PERMISSION = "request_location";
    public static final String FRAGMENT_TAG_SEARCH = "search_fragment";
    private ActionManager mActionManager;
    private RecyclerView mSearchRv;
    private SearchView mSearchView;
    private SearchAdapter mSearchAdapter;
    /**
     * Null until the local data arrives; the query listener and scrollToIndicateText both depend
     * on it being set.
     */
    private LinkedHashMap<String, ArrayList<ActionModel>> mDataArray;
    /**
     * Rebuilt from the arguments JSON; its actionMode decides which rows show a check mark and
     * when a result is emitted.
     */
    private ActionManager.Action mAction;
    /**
     * The row the user last tapped, compared by id; it starts as the SingleAction's checkModel, or
     * null for other actions.
     */
    private ActionModel mCurrentSelected;
    private ImageView mLocationIconIv;
    private TextView mLocationTv;
    /**
     * Null until a location lookup succeeds; updateRecommend does nothing while it is null.
     */
    private LocationUtil.LocationInfo mLocationInfo;

    /**
     * Callers build instances through newInstance, which puts the serialized action into the
     * arguments and registers the result listeners. The fragment manager uses this constructor
     * to recreate the sheet with its saved arguments.
     */
    public SearchFragment() {
    }

    /**
     * Both request keys go to the same resultListener, so that listener has to tell them apart by
     * request key; both registrations follow lifecycleOwner.
     */
    public static SearchFragment newInstance(ActionManager.Action action, ActionManager actionManager, FragmentManager fragmentManager,
                                             LifecycleOwner lifecycleOwner, FragmentResultListener resultListener) {
        Bundle bundle = new Bundle();
        {
            // The action travels as a JSON string, so it survives the sheet being recreated from
            // its arguments.
            String jsonString = actionManager.getGson().toJson(action);
            bundle.putString(BUNDLE_KEY_SELECT_ACTION_MODEL, jsonString);
        }
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(bundle);
        // FragmentManager keeps one listener per request key, so each call replaces any listener
        // set earlier for that key.
        fragmentManager.setFragmentResultListener(REQUEST_KEY_SEARCH_SELECT_ACTION_MODEL, lifecycleOwner, resultListener);
        fragmentManager.setFragmentResultListener(REQUEST_KEY_REQUEST_LOCATION_PERMISSION, lifecycleOwner, resultListener);
        return fragment;
    }


    @Override
    public int getTheme() {
        return R.style.SearchFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        // Gets the shared ActionManager through the application, so every instance uses the same
        // manager and Gson.
        mActionManager = ActionManager.getInstance(requireActivity().getApplication());
        mSearchRv = root.findViewById(R.id.searchRv);
        mSearchView = root.findViewById(R.id.searchBarView);
        mLocationIconIv = root.findViewById(R.id.locationIv);
        mLocationTv = root.findViewById(R.id.locationTv);

        root.findViewById(R.id.closeButtonCl).setOnClickListener(v -> {
            dismiss();
        });

        // Lets the user retry the lookup, for example after granting permission or turning
        // location services on.
        root.findViewById(R.id.locationTapView).setOnClickListener(v -> {
            requestLocation();
        });

        {
            // Only newInstance supplies arguments, so a sheet created any other way fails here.
            if (getArguments() == null) {
                throw new AssertionError();
            }
            String jsonString = getArguments().getString(BUNDLE_KEY_SELECT_ACTION_MODEL);
            mAction = mActionManager.getGson().fromJson(jsonString, ActionManager.Action.class);
            // Only a single-choice action preselects a row; multiple-choice sheets start with no
            // current pick.
            if (mAction instanceof ActionManager.SingleAction) {
                mCurrentSelected = ((ActionManager.SingleAction) mAction).checkModel;
            }
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries typed before the data loads are ignored, because scrollToIndicateText
                // needs mDataArray.
                if (mDataArray == null) {
                    return false;
                }
                // Rows already on screen are restyled at once; rows bound later pick the query up
                // in onBindViewHolder from mSearchView.getQuery().
                mSearchAdapter.setIndicateText(newText);
                mSearchAdapter.scrollToIndicateText(newText);
                return false;
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        mSearchRv.setLayoutManager(linearLayoutManager);
        // The adapter is attached empty and filled by setModels once the data arrives.
        mSearchRv.setAdapter(mSearchAdapter = new SearchAdapter(linearLayoutManager));
        // The callback may run off the main thread, so every view change below is posted through
        // runOnUiThread.
        ActionManager.getInstance(requireActivity().getApplication()).loadLocalData((models) -> {
            // A sheet closed before the data arrives has no activity left to show it in.
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity == null) {
                return;
            }
            fragmentActivity.runOnUiThread(() -> {
                // The same map backs the adapter and scrollToIndicateText; its LinkedHashMap order
                // is what makes their row counts agree.
                mDataArray = models;
                mSearchAdapter.setModels(models);
                // With init true, a single-choice pick that still equals its checkModel emits
                // nothing; as seeded in onCreateView, mCurrentSelected is either that checkModel
                // or null here.
                notifyChange(true);
                // The 500 ms delay follows the list fill, and the isResumed check skips the lookup
                // if the sheet is no longer in front by then.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isResumed()) {
                        requestLocation();
                    }
                }, 500);
            });
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the "fetching" text with a breathing icon animation, then either asks LocationUtil or,
     * without permission, sends REQUEST_KEY_REQUEST_LOCATION_PERMISSION to the parent. On the
     * callback codes, 1 fills in the place and refreshes recommendations, while 2 and 3 show a
     * failure state. Each branch checks isAdded on the UI thread, because the answer can arrive
     * after the sheet is gone.
     */
    public void requestLocation() {
        mLocationTv.setText("正在获取您所在城市");
        mLocationIconIv.setImageResource(R.mipmap.location);
        mLocationIconIv.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.breath));
        if (LocationUtil.hasLocationPermission(requireContext())) {
            LocationUtil.requestLocation(requireContext(), (code, locationInfo) -> {
                switch (code) {
                    // location obtained
                    case 1: {
                        // A success with null info changes nothing, so the fetching animation
                        // keeps running.
                        if (locationInfo == null) {
                            return;
                        }
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity == null) {
                            return;
                        }
                        fragmentActivity.runOnUiThread(() -> {
                            if (isAdded()) {
                                mLocationInfo = locationInfo;
                                // With no locality, only the administrative area is shown;
                                // otherwise it shows "area-locality".
                                if (mLocationInfo.getLocality() == null) {
                                    mLocationTv.setText("位置：" + mLocationInfo.getAdministrativeArea());
                                } else {
                                    mLocationTv.setText("位置：" + mLocationInfo.getAdministrativeArea() + "-" + mLocationInfo.getLocality());
                                }
                                mLocationIconIv.setImageResource(R.mipmap.location);
                                mLocationIconIv.clearAnimation();
                                // The new location can add, replace or remove the recommend block.
                                mSearchAdapter.updateRecommend();
                            }
                        });
                    }
                    break;
                    // location services disabled
                    case 3: {
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity == null) {
                            return;
                        }
                        fragmentActivity.runOnUiThread(() -> {
                            if (isAdded()) {
                                mLocationTv.setText("定位服务已禁用");
                                mLocationIconIv.setImageResource(R.mipmap.location_slash_fill);
                                mLocationIconIv.clearAnimation();
                            }
                        });
                    }
                    break;
                    // failed to get the location
                    case 2: {
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity == null) {
                            return;
                        }
                        fragmentActivity.runOnUiThread(() -> {
                            if (isAdded()) {
                                mLocationTv.setText("获取位置失败");
                                mLocationIconIv.setImageResource(R.mipmap.location_slash_fill);
                                mLocationIconIv.clearAnimation();
                            }
                        });
                    }
                    break;
                }
            });
        } else {
            // In this branch the animation keeps running until requestLocationPermissionFail or
            // another requestLocation call changes the icon.
            getParentFragmentManager().setFragmentResult(REQUEST_KEY_REQUEST_LOCATION_PERMISSION, new Bundle());
        }
    }

    /**
     * Shows the permission-denied state and stops the animation that requestLocation started.
     */
    public void requestLocationPermissionFail() {
        mLocationTv.setText("请前往应用管理打开位置权限");
        mLocationIconIv.setImageResource(R.mipmap.location_slash_fill);
        mLocationIconIv.clearAnimation();
    }

    /**
     * Picks which of a cell's four background layouts shows: first in its section, last, inside,
     * or the only one.
     */
    enum SearchPositionStyle {
        Top,
        Bottom,
        Middle,
        OnlyOne
    }

    /**
     * Flattens the data into one row list, mModels, of headers and cells. The optional recommend
     * block always takes positions 0 to mRecommendModels.size()-1, with the sections from
     * mRawModels after it.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.VH> {
        /**
         * Every position in the notify calls indexes into this list.
         */
        private final ArrayList<SectionItem> mModels = new ArrayList<>();
        private final LinearLayoutManager mLinearLayoutManager;
        /**
         * Null while no recommend block is shown; otherwise it holds the same instances as the
         * front of mModels, header included.
         */
        private ArrayList<SectionItem> mRecommendModels;
        /**
         * Set exactly once by setModels.
         */
        private LinkedHashMap<String, ArrayList<ActionModel>> mRawModels;
        public SearchAdapter(LinearLayoutManager linearLayoutManager) {
            mLinearLayoutManager = linearLayoutManager;
        }

        /**
         * Collects every model in the section whose key equals the administrative area, whose
         * recommend tag is "1", and whose locality is null or matches. It then swaps the old block
         * for the new one and chooses notifications by comparing sizes. With an old block of 4
         * rows and a new one of 2, it reports 0–1 changed and 2–3 removed.
         */
        public void updateRecommend() {
            if (mRawModels == null||mRawModels.size()==0) {
                return;
            }
            if (mLocationInfo==null) {
                return;
            }
            ArrayList<SectionItem> recommendModels = new ArrayList<>();
            for (Map.Entry<String, ArrayList<ActionModel>> entry : mRawModels.entrySet()) {
                if (entry.getKey().equals(mLocationInfo.getAdministrativeArea())) {
                    for (ActionModel model : entry.getValue()){
                        if (model.tags.recommend.equals("1")) {
                            // A null locality means the model is recommended across the whole
                            // administrative area.
                            if (model.tags.locality==null||model.tags.locality.equals(mLocationInfo.getLocality())) {
                                recommendModels.add(new SectionCell(model));
                            }
                        }
                    }
                }
            }
            // First appearance of the block; an empty result leaves the list unchanged.
            if (mRecommendModels==null) {
                if (recommendModels.size()==0) {
                    return;
                }
                recommendModels.add(0,new SectionHeader("推荐"));
                mRecommendModels = new ArrayList<>();
                mRecommendModels.addAll(recommendModels);
                mModels.addAll(0,mRecommendModels);
                // Read before the insert: if the first visible row is 0, 1 or 2, the list jumps to
                // the top so the new block is seen.
                boolean scrollToTop = (mLinearLayoutManager.findFirstVisibleItemPosition()<=2);
                notifyItemRangeInserted(0,mRecommendModels.size());
                if (scrollToTop) {
                    mSearchRv.scrollToPosition(0);
                }
            }else {
                // No recommendations any more, so the whole old block, header included, is
                // removed.
                if (recommendModels.size()==0) {
                    // SectionItem does not override equals, so removeAll drops exactly the old
                    // block's instances. Finding none means mRecommendModels and mModels are out
                    // of step.
                    if (!mModels.removeAll(mRecommendModels)) {
                        throw new AssertionError("逻辑错误");
                    }
                    int size = mRecommendModels.size();
                    mRecommendModels = null;
                    notifyItemRangeRemoved(0,size);
                    return;
                }
                recommendModels.add(0,new SectionHeader("推荐"));
                // Equal sizes: the block is swapped in place and its whole range is reported as
                // changed.
                if (mRecommendModels.size()==recommendModels.size()) {
                    if (!mModels.removeAll(mRecommendModels)) {
                        throw new AssertionError("逻辑错误");
                    }
                    mRecommendModels = recommendModels;
                    mModels.addAll(0,mRecommendModels);
                    notifyItemRangeChanged(0,mRecommendModels.size());
                }else if (mRecommendModels.size()>recommendModels.size()) {
                    if (!mModels.removeAll(mRecommendModels)) {
                        throw new AssertionError("逻辑错误");
                    }
                    int oldSize = mRecommendModels.size();
                    mRecommendModels = recommendModels;
                    mModels.addAll(0,mRecommendModels);
                    notifyItemRangeChanged(0,mRecommendModels.size());
                    notifyItemRangeRemoved(mRecommendModels.size(),oldSize-mRecommendModels.size());
                }else {
                    if (!mModels.removeAll(mRecommendModels)) {
                        throw new AssertionError("逻辑错误");
                    }
                    int oldSize = mRecommendModels.size();
                    mRecommendModels = recommendModels;
                    mModels.addAll(0,mRecommendModels);
                    notifyItemRangeChanged(0,mRecommendModels.size());
                    notifyItemRangeInserted(oldSize,mRecommendModels.size()-oldSize);
                }
            }

        }

        /**
         * May be called only once; a second call throws. Each map entry in insertion order becomes
         * a header followed by its cells, so {"A":[a1,a2]} gives [header A, a1, a2]. If the
         * location is already known, the recommend block is added straight away.
         */
        public void setModels(LinkedHashMap<String, ArrayList<ActionModel>> models) {
            if (mRawModels != null) {
                throw new AssertionError("Assertion failed");
            }
            mRawModels = models;
            for (Map.Entry<String, ArrayList<ActionModel>> entry : models.entrySet()) {
                mModels.add(new SectionHeader(entry.getKey()));
                for (ActionModel model : entry.getValue()) {
                    mModels.add(new SectionCell(model));
                }
            }
            notifyItemRangeInserted(0, mModels.size());
            if (mLocationInfo!=null) {
                updateRecommend();
            }
        }


        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 0 is a header and any other value a cell, matching getItemViewType.
            if (viewType == 0) {
                return new SectionHeaderVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_search_header, parent, false));
            }
            return new SectionCellVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_search, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            SectionItem model = mModels.get(position);
            if (model instanceof SectionHeader && holder instanceof SectionHeaderVH) {
                ((SectionHeaderVH) holder).setHeader(((SectionHeader) model).header);
            } else if (model instanceof SectionCell && holder instanceof SectionCellVH) {

                // Position 0 is always a header (the recommend header or the first section
                // header), so position 1 is the first cell. In [header, cell, header], that cell
                // gets OnlyOne.
                if (position == 1) {
                    if (position == getItemCount() - 1) {
                        ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.OnlyOne);
                    } else {
                        if (mModels.get(position + 1) instanceof SectionHeader) {
                            ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.OnlyOne);
                        } else {
                            ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.Top);
                        }
                    }
                } else if (position == getItemCount() - 1) {
                    // The last row ends its section, so it is Bottom unless a header sits just
                    // before it.
                    if (mModels.get(position - 1) instanceof SectionHeader) {
                        ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.OnlyOne);
                    } else {
                        ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.Bottom);
                    }
                } else {
                    // Inside the list, the style follows the neighbours: header on both sides
                    // gives OnlyOne, only before gives Top, only after gives Bottom, and neither
                    // gives Middle.
                    if (mModels.get(position - 1) instanceof SectionHeader) {
                        if (mModels.get(position + 1) instanceof SectionHeader) {
                            ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.OnlyOne);
                        } else {
                            ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.Top);
                        }
                    } else {
                        if (mModels.get(position + 1) instanceof SectionHeader) {
                            ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.Bottom);
                        } else {
                            ((SectionCellVH) holder).setPositionStyle(SearchPositionStyle.Middle);
                        }
                    }
                }

                ActionModel actionModel = ((SectionCell) model).model;
                boolean isCheck = false;
                // isCheck starts false, and only these two modes set it: single matches the
                // checkModel id, multiple matches any id in checkModels.
                switch (mAction.actionMode) {
                    case Single:
                        isCheck = ((ActionManager.SingleAction) mAction).checkModel != null &&
                                ((ActionManager.SingleAction) mAction).checkModel.id.equals(actionModel.id);
                        break;
                    case Multiple:
                        if (((ActionManager.MultipleAction) mAction).checkModels != null) {
                            for (ActionModel checkModel : ((ActionManager.MultipleAction) mAction).checkModels) {
                                if (checkModel.id.equals(actionModel.id)) {
                                    isCheck = true;
                                    break;
                                }
                            }
                        }
                        break;
                }

                // The tapped row is styled differently from rows that are only checked.
                boolean isCurrent = mCurrentSelected != null && mCurrentSelected.id.equals(actionModel.id);

                ((SectionCellVH) holder).setData(actionModel, isCheck, isCurrent);
                ((SectionCellVH) holder).setIndicateText(mSearchView.getQuery().toString());
            } else {
                // Reached when the row data and the holder type disagree, meaning getItemViewType
                // and mModels are out of step.
                throw new AssertionError("类型错误");
            }
        }

        @Override
        public int getItemCount() {
            return mModels.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (mModels.get(position) instanceof SectionHeader) {
                return 0;
            }
            return 1;
        }

        /**
         * Scrolls to the first row whose name starts with the query, or failing that to the first
         * row whose name contains it. A prefix match in a later section still wins over an earlier
         * contains match.
         */
        public void scrollToIndicateText(String indicate) {
            if (mDataArray == null) {
                throw new AssertionError("mDataArray错误");
            }
            // An empty query leaves the scroll position alone.
            if (indicate == null || indicate.equals("")) {
                return;
            }
            boolean prefixMatch = false;
            boolean containMatch = false;
            int matchContain = 0;
            int matchPrefix = 0;
            for (Map.Entry<String, ArrayList<ActionModel>> sectionArray : mDataArray.entrySet()) {
                // Counters walk the rows as laid out from mDataArray, with one for each header and
                // one for each item. The match breaks before its own increment, so the counter
                // ends on the matched row. Sections A with 2 items and B with 3, matching B's
                // second item: A header 0, items 1–2, B header 3, items 4–5, giving 5.
                matchPrefix++;
                if (!containMatch) {
                    // matchContain stops advancing at the first contains match, while the prefix
                    // search goes on through later sections.
                    matchContain++;
                }
                // A row that matches neither way still moves both counters, so each counter keeps
                // tracking a row position.
                for (int i = 0; i < sectionArray.getValue().size(); i++) {
                    ActionModel actionModel = sectionArray.getValue().get(i);
                    if (actionModel.actionName.startsWith(indicate)) {
                        prefixMatch = true;
                        break;
                    } else if (!containMatch) {
                        if (actionModel.actionName.contains(indicate)) {
                            containMatch = true;
                        }
                        if (!containMatch) {
                            matchContain++;
                        }
                    }
                    matchPrefix++;
                }
                if (prefixMatch) {
                    break;
                }
            }
            // a prefix match is preferred over a plain contains match
            int finalIndex = -1;
            if (prefixMatch) {
                finalIndex = matchPrefix;
            } else if (containMatch) {
                finalIndex = matchContain;
            }
            if (finalIndex >= 0) {
                // The sections are laid out below the "推荐" block when it is shown.
                if (mRecommendModels != null) {
                    finalIndex += mRecommendModels.size();
                }
                // Rows are counted from mDataArray, so this is correct only while its order
                // matches the flattening done in setModels.
                mSearchRv.scrollToPosition(finalIndex);
            }
        }

        /**
         * Only rows currently laid out are restyled; rows off screen get the query when they are
         * next bound.
         */
        public void setIndicateText(String indicate) {
            int firstVisible = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = mLinearLayoutManager.findLastVisibleItemPosition();
            for (int i = firstVisible; i <= lastVisible; i++) {
                RecyclerView.ViewHolder vh = mSearchRv.findViewHolderForLayoutPosition(i);
                if (vh instanceof SectionCellVH) {
                    ((SectionCellVH) vh).setIndicateText(indicate);
                }
            }
        }

        /**
         * Clears the current styling on the previous pick if it is on screen; its check mark
         * stays, because updateCurrentAndCheck(false) keeps isCheck. It then makes the tapped row
         * current and lets notifyChange(false) decide whether to emit. Rows off screen restyle
         * through isCurrent at bind time.
         */
        public void onItemClick(SectionCellVH vh) {
            if (mCurrentSelected != null) {
                int firstVisible = mLinearLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = mLinearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisible; i <= lastVisible; i++) {
                    RecyclerView.ViewHolder visibleVh = mSearchRv.findViewHolderForLayoutPosition(i);
                    if (visibleVh instanceof SectionCellVH) {
                        if (((SectionCellVH) visibleVh).model.id.equals(mCurrentSelected.id)) {
                            ((SectionCellVH) visibleVh).updateCurrentAndCheck(false);
                        }
                    }
                }
            }
            mCurrentSelected = vh.model;
            vh.setCurrent(true);
            notifyChange(false);
        }

        /**
         * Common base class, so a single adapter type can hold both row kinds.
         */
        class VH extends RecyclerView.ViewHolder {
            public VH(@NonNull View itemView) {
                super(itemView);
            }
        }

        class SectionHeaderVH extends VH {
            TextView textView;

            public SectionHeaderVH(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.searchItemSessionHeaderTv);
            }

            public void setHeader(String header) {
                textView.setText(header);
            }

        }

        class SectionCellVH extends VH {
            ConstraintLayout positionTopBackgroundCl;
            ConstraintLayout positionBottomBackgroundCl;
            ConstraintLayout positionMiddleBackgroundCl;
            ConstraintLayout positionOnlyOneBackgroundCl;
            ImageView iconIv;
            TextView nameTv;
            TextView belongsToTv;
            ImageView checkIv;
            ActionModel model;
            boolean isCheck;
            /**
             * Saved from the inflated layout before any tint, so the name colour can be restored
             * later.
             */
            int defaultTextColor;
            /**
             * The id of the bound model; the icon callback compares against it, so a recycled
             * holder ignores icons meant for an earlier model.
             */
            String downloadIconFlag;


            public SectionCellVH(@NonNull View itemView) {
                super(itemView);
                positionTopBackgroundCl = itemView.findViewById(R.id.searchHeaderItemBackgroundCl);
                positionBottomBackgroundCl = itemView.findViewById(R.id.searchFooterItemBackgroundCl);
                positionMiddleBackgroundCl = itemView.findViewById(R.id.searchItemBackgroundCl);
                positionOnlyOneBackgroundCl = itemView.findViewById(R.id.searchOnlyOneItemBackgroundCl);
                iconIv = itemView.findViewById(R.id.searchIconIv);
                nameTv = itemView.findViewById(R.id.searchNameTv);
                belongsToTv = itemView.findViewById(R.id.searchBelongsToTv);
                checkIv = itemView.findViewById(R.id.searchCheckIv);
                defaultTextColor = nameTv.getCurrentTextColor();
            }

            /**
             * Exactly one background is shown; the others are INVISIBLE, not GONE, so they keep
             * their layout space.
             */
            public void setPositionStyle(SearchPositionStyle style) {
                positionTopBackgroundCl.setVisibility(style == SearchPositionStyle.Top ? View.VISIBLE : View.INVISIBLE);
                positionBottomBackgroundCl.setVisibility(style == SearchPositionStyle.Bottom ? View.VISIBLE : View.INVISIBLE);
                positionMiddleBackgroundCl.setVisibility(style == SearchPositionStyle.Middle ? View.VISIBLE : View.INVISIBLE);
                positionOnlyOneBackgroundCl.setVisibility(style == SearchPositionStyle.OnlyOne ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Binds the text, click handler and check state, then shows a tinted placeholder until
             * the async icon load, if any, replaces it.
             */
            public void setData(ActionModel model, boolean isCheck, boolean isCurrent) {
                this.model = model;
                nameTv.setText(model.actionName);
                // belongsTo and the client tag are joined with no separator between them.
                belongsToTv.setText(" - " + model.belongsTo + model.tags.client);
                itemView.setOnClickListener(v -> {
                    SearchAdapter.this.onItemClick(SectionCellVH.this);
                });
                this.isCheck = isCheck;
                updateCurrentAndCheck(isCurrent);
                // Set before the load starts, so the callback compares against the latest binding.
                this.downloadIconFlag = model.id;
                {
                    Drawable drawable = iconIv.getContext().getDrawable(R.mipmap.arrow_up_circle);
                    drawable.setTint(iconIv.getContext().getColor(R.color.separator));
                    iconIv.setImageDrawable(drawable);
                }
                if (model.iconName != null) {
                    // The result may arrive on another thread after rebinding; the flag check and
                    // isAdded guard it, and the bitmap is set on the UI thread.
                    mActionManager.loadIconData(model.iconName, downloadIconFlag, (success, flag, bitmap) -> {
                        if (flag.equals(downloadIconFlag)) {
                            //正确的图标
                            if (success && bitmap != null) {
                                if (isAdded()) {
                                    requireActivity().runOnUiThread(() -> {
                                        iconIv.setImageBitmap(bitmap);
                                    });
                                }
                            }
                        }
                    });
                }

            }

            public void setCurrent(boolean isCurrent) {
                updateCurrentAndCheck(isCurrent);
            }

            /**
             * Three states: current shows a tinted name and, if checked, a tinted check;
             * checked-only shows the default colour with a visible check; neither shows the
             * default colour with no check.
             */
            public void updateCurrentAndCheck(boolean isCurrent) {
                if (isCurrent) {
                    nameTv.setTextColor(itemView.getContext().getColor(R.color.tint));
                    if (isCheck) {
                        checkIv.setVisibility(View.VISIBLE);
                        checkIv.setImageTintList(ColorStateList.valueOf(itemView.getContext().getColor(R.color.tint)));
                    } else {
                        checkIv.setVisibility(View.INVISIBLE);
                    }
                } else if (isCheck) {
                    nameTv.setTextColor(defaultTextColor);
                    checkIv.setVisibility(View.VISIBLE);
                    checkIv.setImageTintList(ColorStateList.valueOf(defaultTextColor));
                } else {
                    nameTv.setTextColor(defaultTextColor);
                    checkIv.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * For each query character, highlights only its first occurrence in the name. With the
             * name "abcab" and the query "ab", only indexes 0 and 1 become tinted and bold.
             * Reading the text back through toString drops earlier spans, so each call starts from
             * plain text.
             */
            public void setIndicateText(String indicate) {
                String name = nameTv.getText().toString();
                if (indicate == null || indicate.equals("")) {
                    nameTv.setText(name);
                } else {
                    SpannableString spannableString = new SpannableString(name);
                    for (int i = 0; i < indicate.length(); i++) {
                        String selectChar = indicate.substring(i, i + 1);
                        int index = name.indexOf(selectChar);
                        if (index >= 0) {
                            spannableString.setSpan(new ForegroundColorSpan(requireContext().getColor(R.color.tint)), index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), index, index + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                    nameTv.setText(spannableString);
                }
            }
        }

        /**
         * Marker base for the rows; it adds no equals, so list operations on rows compare by
         * identity.
         */
        class SectionItem {

        }

        class SectionHeader extends SectionItem {
            String header;

            public SectionHeader(String header) {
                this.header = header;
            }
        }

        class SectionCell extends SectionItem {
            ActionModel model;

            public SectionCell(ActionModel model) {
                this.model = model;
            }
        }

    }

    /**
     * Sends the current pick as ActionModel JSON under the select request key; the sheet is not
     * dismissed here, and a null pick throws.
     */
    private void confirmButtonTapped() {
        if (mCurrentSelected == null) {
            throw new AssertionError("mCurrentSelected为空");
        }
        Bundle bundle = new Bundle();
        String jsonString = mActionManager.getGson().toJson(mCurrentSelected, ActionModel.class);
        bundle.putString(BUNDLE_KEY_SELECT_ACTION_MODEL, jsonString);
        getParentFragmentManager().setFragmentResult(REQUEST_KEY_SEARCH_SELECT_ACTION_MODEL, bundle);
    }

    /**
     * Single choice emits when there was no checkModel, when a different id is picked, or when the
     * same id is tapped again (init false). Multiple choice emits only when the pick is not
     * already in checkModels, or when that list is null. With checkModels holding ids 1 and 2,
     * tapping id 3 emits and tapping id 2 does not.
     */
    private void notifyChange(boolean init) {
        switch (mAction.actionMode) {
            case Single:
                if (mCurrentSelected == null) {
                    return;
                }
                if (((ActionManager.SingleAction) mAction).checkModel == null) {
                    confirmButtonTapped();
                } else if (((ActionManager.SingleAction) mAction).checkModel.id.equals(mCurrentSelected.id)) {
                    if (!init) {
                        confirmButtonTapped();
                    }
                } else {
                    confirmButtonTapped();
                }
                break;
            case Multiple:
                if (mCurrentSelected == null) {
                    return;
                }
                if (((ActionManager.MultipleAction) mAction).checkModels == null) {
                    confirmButtonTapped();
                } else {
                    for (ActionModel actionModel : ((ActionManager.MultipleAction) mAction).checkModels) {
                        if (actionModel.id.equals(mCurrentSelected.id)) {
                            return;
                        }
                    }
                    confirmButtonTapped();
                }
                break;
        }
    }
}
