/*
 * Inflates a fixed template into this frame layout and keeps references to its image, main text,
 * sub text, tablet text, and its phone and tablet containers. Optional styled attributes fill the
 * image, its content description and the texts during construction. Setters and visibility toggles
 * change them afterwards. The sub text is always written to the tablet text view too, so both
 * layouts carry the same message. Every constructor ends in init, so the child views exist before
 * any public method runs.
 */
package com.taldavo.android.member.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;

/**
 * A sub-class of View used to display an empty screen.
 */
public class ProviderListEmptyView extends FrameLayout{

    public static final String TAG = ProviderListEmptyView.class.getSimpleName();

    ImageView imageView;
    TextView mainText;
    TextView subText;

    TextView tabletText;

    ViewGroup phoneLayout;
    ViewGroup tabletLayout;

    /**
     * Without attributes, init only inflates and looks up the views, so the template's own content
     * is shown.
     */
    public ProviderListEmptyView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ProviderListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ProviderListEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public ProviderListEmptyView(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        // With attachToRoot true, inflate returns this view itself. The lookups below therefore
        // search the freshly inflated children.
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.provider_list_empty_template, this, true);

        phoneLayout = (ViewGroup)rootView.findViewById(R.id.provider_list_empty_phone_layout);
        tabletLayout = (ViewGroup) rootView.findViewById(R.id.provider_list_empty_tablet_layout);

        imageView = (ImageView) rootView.findViewById(
                R.id.provider_list_empty_image);
        mainText = (TextView) rootView.findViewById(
                R.id.provider_list_empty_main_text);
        subText = (TextView)rootView.findViewById(R.id.provider_list_empty_sub_text);
        tabletText = (TextView) rootView.findViewById(R.id.provider_list_empty_tablet_text);

        if(attrs!=null) {
            // defStyleAttr and defStyleRes are passed through so that theme and style defaults
            // fill in attributes the XML leaves out.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.ProviderListEmptyView,
                    defStyleAttr, defStyleRes);

            try {

                // Absent attributes yield 0. The text setters below skip those, so the template's
                // text is kept for them.
                final int imageRes = a.getResourceId(
                        R.styleable.ProviderListEmptyView_pletImgSrc,0);
                final int altTextRes = a.getResourceId(
                        R.styleable.ProviderListEmptyView_pletImgDesc,0);
                final int mainTextRes = a.getResourceId(
                        R.styleable.ProviderListEmptyView_pletMainText,0);
                final int subTextRes = a.getResourceId(
                        R.styleable.ProviderListEmptyView_pletSubText, 0);

                // Unlike the texts, the image is set even when pletImgSrc is absent, in which case
                // 0 is passed here.
                imageView.setImageResource(imageRes);
                if (altTextRes != 0) {
                    imageView.setContentDescription(
                            context.getString(altTextRes));
                }
                if (mainTextRes != 0) {
                    mainText.setText(mainTextRes);
                }
                if (subTextRes != 0) {
                    subText.setText(subTextRes);
                    tabletText.setText(subTextRes);
                }
            } catch(Exception e) {
                LogUtil.e(TAG, "Error retrieving attributes");
            } finally {
                // Recycling in finally returns the TypedArray even when a setter above threw.
                a.recycle();
            }
        }

    }

    /**
     * textRes is a string resource ID. Only the main text changes here; the sub and tablet texts
     * keep their values.
     */
    public void setMainText(int textRes) {
        mainText.setText(textRes);
    }

    public void setSubText(int textRes) {
        subText.setText(textRes);
        tabletText.setText(textRes);
    }

    /**
     * Nothing in this class switches back, so after this call only the tablet layout is shown.
     */
    public void showTabletLayout() {
        phoneLayout.setVisibility(GONE);
        tabletLayout.setVisibility(VISIBLE);
    }

    /**
     * Shows a simplified version of the EmptyView, hiding the image and the
     * main text.
     */
    public void showSimplifiedView() {

        // Only visibility changes here. The image and text content stay set, so showFullView
        // brings them back unchanged.
        imageView.setVisibility(GONE);
        mainText.setVisibility(GONE);

    }

    /**
     * Shows the complete view of EmptyView, with the image and the main text.
     */
    public void showFullView() {

        imageView.setVisibility(VISIBLE);
        mainText.setVisibility(VISIBLE);

    }
}
