/*
 * Builds one intro or help page from an ApiIntroCard. create stores the position, text and image
 * url in the fragment arguments, and onCreateView reads them back to fill the text view. When an
 * image url is present, onCreateView also loads the picture with UrlImageViewHelper.
 */
package com.valvonex.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valvonex.android.Business.ApiIntroCard;

/**
 * One intro or help page: the card's image and text.
 */
public class IntroSlidePageFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    public static final String ARG_TEXT = "text";
    public static final String ARG_IMAGE = "image";

    /**
     * The card's text and image url are kept in the arguments, so a recreated page shows the same
     * card.
     */
    public static IntroSlidePageFragment create(int position, ApiIntroCard card) {
        IntroSlidePageFragment fragment = new IntroSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, position);
        args.putString(ARG_TEXT, card.getText());
        args.putString(ARG_IMAGE, card.getImage());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_intro_slide_page, container, false);
        ((TextView) view.findViewById(R.id.text_intro)).setText(getArguments().getString(ARG_TEXT));
        String image = getArguments().getString(ARG_IMAGE);
        // A null or empty url skips the load, leaving the image view as the layout defines it.
        if (!TextUtils.isEmpty(image)) {
            UrlImageViewHelper.setUrlDrawable((ImageView) view.findViewById(R.id.image_intro), image);
        }
        return view;
    }
}
