/*
 * Shows a bottom-sheet dialog that stands in for an NFC read. newInstance stores the alert text in
 * the arguments, and onCreateView binds the views and displays that text. indicate later swaps the
 * icon and message to a success or failure state. When the sheet is dismissed, the last outcome
 * goes to the parent fragment manager as a fragment result, so the caller learns whether the read
 * succeeded without holding a reference to this dialog.
 */
package ltd.comer.clickassistant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * @Description 模拟NFC读取的二级页面
 */
public class NFCFragment extends BottomSheetDialogFragment {
    private static final String BUNDLE_KEY_ALERT_MESSAGE = "alert_message";
    public static final String BUNDLE_KEY_RESULT = "result";
    private boolean mSuccess = false;
    private TextView mTitleTv, mAlertTv;
    private ImageView mIconIv;
    private View mButtonCl;

    /* 静态构造方法 */
    public static NFCFragment newInstance(String alertMessage) {
        NFCFragment fragment = new NFCFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_ALERT_MESSAGE, alertMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    /* 无参构造，系统重建弹窗时使用 */
    public NFCFragment() {}

    /* 弹窗风格 */
    @Override
    public int getTheme() {
        return R.style.NFCFragment;
    }

    /* 弹窗布局 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nfc, container, false);
        mTitleTv = view.findViewById(R.id.nfcTitleTv);      // 标题文本
        mIconIv = view.findViewById(R.id.nfcIconIv);        // 标题图标
        mAlertTv = view.findViewById(R.id.nfcAlertTv);      // 提醒文本
        mButtonCl = view.findViewById(R.id.nfcButtonCl);
        // 空白按钮设置监听
        mButtonCl.setOnClickListener(v -> dismiss());
        Bundle bundle = getArguments();
        // Arguments are set only by newInstance, so a fragment built any other way has none and
        // stops here.
        if(bundle == null) throw new AssertionError("bundle为空");
        alert(bundle.getString(BUNDLE_KEY_ALERT_MESSAGE));
        return view;
    }

    /* 设置提醒文本 */
    public void alert(String message) {
        // Writes straight to the bound view, so alert and indicate must only be called after
        // onCreateView has run.
        mAlertTv.setText(message);
    }

    /* 指示结果 */
    public void indicate(boolean success, String message) {
        // Stored so onDismiss can report it; a sheet closed before indicate is ever called reports
        // false. On failure the button stays visible so the user can still close the sheet.
        mSuccess = success;
        mTitleTv.setVisibility(View.INVISIBLE);
        if(mSuccess) {
            mButtonCl.setVisibility(View.INVISIBLE);
            mIconIv.setImageResource(R.mipmap.nfc_check);
        }
        else {
            mButtonCl.setVisibility(View.VISIBLE);
            mIconIv.setImageResource(R.mipmap.nfc_xmark);
        }
        mAlertTv.setText(message);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_RESULT, mSuccess);
        // Listeners registered under the "on_dismiss" request key read the boolean stored under
        // BUNDLE_KEY_RESULT.
        getParentFragmentManager().setFragmentResult("on_dismiss", bundle);
        super.onDismiss(dialog);
    }
}
