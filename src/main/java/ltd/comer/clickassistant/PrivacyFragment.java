/*
 * Shows a bottom sheet whose agreement text turns two bracketed titles into links that open the
 * service agreement and privacy policy pages. The accept and reject buttons set a flag and dismiss
 * the sheet. onDismiss then posts that flag to the parent fragment manager, so each dismissal
 * reports a result.
 */
package ltd.comer.clickassistant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ltd.comer.clickassistant.util.SpanTextUtil;

public class PrivacyFragment extends BottomSheetDialogFragment
{
    public static final String FRAGMENT_TAG_PRIVACY = "privacy_fragment";
    /**
     * onDismiss posts under this key whether the user accepted or not. A listener on the parent
     * fragment manager reads BUNDLE_KEY_RESULT from the bundle to tell the two apart.
     */
    public static final String REQUEST_KEY_PRIVACY_FRAGMENT_ON_REJECT = "privacy_fragment_on_dismiss";
    public static final String BUNDLE_KEY_RESULT = "result";

    /**
     * Becomes true only when the accept button is pressed. Closing the sheet any other way leaves
     * it false, which reports a rejection.
     */
    private boolean mChecked = false;

    public PrivacyFragment()
    {
    }

    /**
     * Other classes create the sheet here. The constructor is public only for the fragment
     * manager, which recreates the sheet after a configuration change or process restore.
     */
    public static PrivacyFragment newInstance()
    {
        return new PrivacyFragment();
    }

    @Override
    public int getTheme()
    {
        return R.style.NFCFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);

        TextView privacyTextTv = view.findViewById(R.id.privacyContentTv);
        // Each title must appear verbatim in the layout's text and pairs by index with
        // clickListeners. A title that is not found gets no link.
        String[] indicateText =
                {
                        "《服务协议》",
                        "《隐私政策》",
                };
        ClickableSpan[] clickListeners =
                new ClickableSpan[]
                        {
                                new ClickableSpan()
                                {
                                    @Override
                                    public void onClick(@NonNull View widget)
                                    {
                                        openAgreement(requireContext());
                                    }
                                },
                                new ClickableSpan()
                                {
                                    @Override
                                    public void onClick(@NonNull View widget)
                                    {
                                        openPrivacy(requireContext());
                                    }
                                }
                        };
        SpanTextUtil.setClickListeners(privacyTextTv, indicateText, clickListeners);

        view.findViewById(R.id.privacyRejectButtonCl).setOnClickListener(v ->
        {
            mChecked = false;
            dismiss();
        });

        view.findViewById(R.id.privacyCheckButtonCl).setOnClickListener(v ->
        {
            mChecked = true;
            dismiss();
        });
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        // The bundle holds mChecked as it is at the moment of dismissal.
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_RESULT, mChecked);
        getParentFragmentManager().setFragmentResult(REQUEST_KEY_PRIVACY_FRAGMENT_ON_REJECT, bundle);

        super.onDismiss(dialog);
    }

    /**
     * Opens the privacy policy page with an ACTION_VIEW intent. startActivity throws
     * ActivityNotFoundException if no app can handle the link.
     */
    public static void openPrivacy(Context context)
    {
        Uri uri = Uri.parse("https://www.vendor.example/app/clickassistant/rule/privacy.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Works like openPrivacy, but for the service agreement page.
     */
    public static void openAgreement(Context context)
    {
        Uri uri = Uri.parse("https://www.vendor.example/app/clickassistant/rule/agreement.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
