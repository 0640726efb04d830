/*
 * Full-screen dialog that offers to move the member from the current provider to another provider.
 * onCreateView reads both providers, the quick-transfer flag, an optional earlier target name and
 * optional provider info from saved state, or from the arguments on first creation. It then binds
 * the views and renders them through onProviderUpdated. Accept and Decline report to the host
 * activity only if it implements ProviderAutoTransferListener, and any dismissal reports
 * onDialogDismissed. The host can swap the target or supply the rating later, and
 * onSaveInstanceState writes back the same keys that onCreateView reads.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.FullScreenDialogFragment;
import com.taldavo.android.member.util.ImageUtils;

public class ProviderAutoTransferFragment extends FullScreenDialogFragment {
    public static final String TAG = ProviderAutoTransferFragment.class.getSimpleName();

    /**
     * Only onSaveInstanceState writes this key, never newInstance. On first creation the info is
     * null and the rating stays hidden until setTransferToProviderInfo.
     */
    private static final String PROVIDER_INFO = "provider_info";

    private static final String ARG_CURRENT_PROVIDER = "current_provider";
    private static final String ARG_TRANSFER_TO_PROVIDER = "transfer_to_provider";
    private static final String ARG_ORIGINAL_TRANSFER_TO_PROVIDER = "originalTransferToProvider";
    private static final String ARG_ELIGIBLE_FOR_QUICK_TRANSFER = "eligibleForQuickTransfer";

    private ImageView imageView;
    private TextView providerNameTextView;
    private TextView providerSpecialtyTextView;
    private RatingBar ratingBar;
    private TextView mainTextView;
    private TextView originalProviderUnavailableTextView;

    private Provider currentProvider;
    private Provider transferToProvider;
    private boolean eligibleForQuickTransfer;
    private ProviderInfo transferToProviderInfo;
    /**
     * Null means there was no earlier target, and the "original unavailable" line is hidden.
     */
    private String originalTransferToProvider;

    public interface ProviderAutoTransferListener {
        void onTransferAccepted(Provider transferProvider, boolean eligibleForQuickTransfer);
        void onTransferDeclined();
        void onDialogDismissed();
    }

    public static ProviderAutoTransferFragment newInstance(Provider currentProvider,
                                                            Provider transferProvider,
                                                            boolean eligibleForQuickTransfer,
                                                            String originalTransferToProviderName) {

        ProviderAutoTransferFragment fragment = new ProviderAutoTransferFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CURRENT_PROVIDER, currentProvider);
        args.putParcelable(ARG_TRANSFER_TO_PROVIDER, transferProvider);
        args.putBoolean(ARG_ELIGIBLE_FOR_QUICK_TRANSFER, eligibleForQuickTransfer);
        args.putString(ARG_ORIGINAL_TRANSFER_TO_PROVIDER, originalTransferToProviderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.provider_auto_transfer, container, false);

        // Saved state takes priority because it holds changes made after creation, such as a
        // swapped target or a loaded rating. Both sources use the same keys.
        final Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
        currentProvider = arguments.getParcelable(ARG_CURRENT_PROVIDER);
        transferToProvider = arguments.getParcelable(ARG_TRANSFER_TO_PROVIDER);
        eligibleForQuickTransfer = arguments.getBoolean(ARG_ELIGIBLE_FOR_QUICK_TRANSFER);
        transferToProviderInfo = arguments.getParcelable(PROVIDER_INFO);
        originalTransferToProvider = arguments.getString(ARG_ORIGINAL_TRANSFER_TO_PROVIDER);

        imageView = view.findViewById(R.id.provider_transfer_image);
        providerNameTextView = view.findViewById(R.id.provider_transfer_first_name_last_name);
        providerSpecialtyTextView = view.findViewById(R.id.provider_transfer_specialty);
        ratingBar = view.findViewById(R.id.provider_transfer_ratingBar);
        mainTextView = view.findViewById(R.id.provider_transfer_main_text);
        originalProviderUnavailableTextView = view.findViewById(R.id.provider_transfer_original_unavailable);

        onProviderUpdated();

        final View acceptButton = view.findViewById(R.id.provider_transfer_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                // If the host does not implement the listener, the click does nothing. Accept does
                // not dismiss the dialog, so closing it is left to the host.
                if (activity instanceof ProviderAutoTransferListener) {
                    ((ProviderAutoTransferListener) activity).onTransferAccepted(transferToProvider, eligibleForQuickTransfer);
                }
            }
        });

        final View declineButton = view.findViewById(R.id.provider_transfer_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if(activity instanceof ProviderAutoTransferListener) {
                    ((ProviderAutoTransferListener) activity ).onTransferDeclined();
                }
                // Dismissing runs onDismiss, so the host receives onTransferDeclined and then
                // onDialogDismissed.
                dismiss();
            }
        });

        // Back presses and outside touches cannot close the dialog, so it ends only through
        // Decline or the host.
        setCancelable(false);

        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        if (activity instanceof ProviderAutoTransferListener) {
            ((ProviderAutoTransferListener) activity).onDialogDismissed();
        }
    }

    private void onProviderUpdated() {
        ImageUtils.loadImageIntoImageView(transferToProvider.getProviderImageURL(), imageView, R.drawable.img_provider_photo_placeholder);
        providerNameTextView.setText(getString(R.string.providerDetails_details_name,
                transferToProvider.getFirstName(),
                transferToProvider.getLastName()));
        providerNameTextView.setSelected(true);
        providerSpecialtyTextView.setText(transferToProvider.getSpecialty().getTitle());

        // The rating stays hidden until provider info arrives; onProviderInfoUpdated shows it.
        ratingBar.setVisibility(View.INVISIBLE);

        // The format receives the transfer target's full name first and the current provider's
        // name second.
        mainTextView.setText(getString(R.string.provider_transfer_main_text, transferToProvider.getFullName(), currentProvider.getFullName()));

        if (originalTransferToProvider == null) {
            originalProviderUnavailableTextView.setVisibility(View.GONE);
        }
        else {
            originalProviderUnavailableTextView.setVisibility(View.VISIBLE);
            originalProviderUnavailableTextView.setText(getString(R.string.provider_transfer_original_unavailable, originalTransferToProvider));
        }

        if (transferToProviderInfo != null) {
            onProviderInfoUpdated();
        }
    }

    /**
     * Needs onCreateView to have run, because it writes to the views. For example, replacing
     * target A with B stores A's full name for the "unavailable" line and hides the rating until
     * B's info arrives.
     */
    public void setNewTransferToProvider(final Provider newTransferToProvider, final boolean eligibleForQuickTransfer) {
        originalTransferToProvider = transferToProvider.getFullName();
        transferToProvider = newTransferToProvider;
        this.eligibleForQuickTransfer = eligibleForQuickTransfer;
        transferToProviderInfo = null;
        onProviderUpdated();
    }

    /**
     * Also needs the views bound. The rating appears at once.
     */
    public void setTransferToProviderInfo(final ProviderInfo providerInfo) {
        transferToProviderInfo = providerInfo;
        onProviderInfoUpdated();
    }

    private void onProviderInfoUpdated() {
        ratingBar.setRating(transferToProviderInfo.getRating());
        ratingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_CURRENT_PROVIDER, currentProvider);
        outState.putParcelable(ARG_TRANSFER_TO_PROVIDER, transferToProvider);
        outState.putBoolean(ARG_ELIGIBLE_FOR_QUICK_TRANSFER, eligibleForQuickTransfer);
        // May be null. It then reads back as null, and the rating stays hidden after recreation.
        outState.putParcelable(PROVIDER_INFO, transferToProviderInfo);
        outState.putString(ARG_ORIGINAL_TRANSFER_TO_PROVIDER, originalTransferToProvider);
    }
}
