/*
 * Shows one tutorial image picked by a number carried in the fragment arguments. newInstance
 * stores the number, onCreate reads it back, onCreateView decodes the matching drawable for the
 * display size, and onDestroyView detaches and recycles that bitmap.
 */
package edu.solnorex.constellation.fragments;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.utils.BitmapUtil;
import edu.solnorex.constellation.utils.ScreenUtil;

import roboguice.fragment.RoboFragment;

public class TutorialImageFragment extends RoboFragment {

    public static final String TUTORIAL_IMAGE_NUMBER_KEY = "ImageNumber";

    @Inject
    private Application application;

    private int imageNumber;

    /**
     * The number goes into the arguments bundle, not a field, so the system can rebuild the
     * fragment with it after re-creation.
     */
    public static TutorialImageFragment newInstance(final int num) {
        TutorialImageFragment f = new TutorialImageFragment();
        final Bundle args = new Bundle();
        args.putInt(TUTORIAL_IMAGE_NUMBER_KEY, num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the first image is used; arguments without the key give getInt's
        // default of 0, which falls through to the intro image.
        imageNumber = getArguments() != null ? getArguments().getInt(TUTORIAL_IMAGE_NUMBER_KEY) : 1;
    }

    @Override
    public void onDestroyView() {
        // The view is cleared before the bitmap is recycled so the ImageView never draws a
        // recycled bitmap; drawables that are not BitmapDrawable are left alone.
        final ImageView imageView = (ImageView) getView().findViewById(R.id.tutorialImage);
        final Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            imageView.setImageDrawable(null);
            bitmap.recycle();
        }

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_image_fragment, container, false);
        ImageView tutorialImage = (ImageView) v.findViewById(R.id.tutorialImage);

        int image;
        // Numbers 1 to 5 pick the step images; any other value, 0 included, shows the intro image.
        switch (imageNumber) {
            case 1:
                image = R.drawable.tutorial_bookshelf;
                break;
            case 2:
                image = R.drawable.tutorial_bookcontent;
                break;
            case 3:
                image = R.drawable.tutorial_highlights;
                break;
            case 4:
                image = R.drawable.tutorial_notes;
                break;
            case 5:
                image = R.drawable.tutorial_notebook;
                break;
            default:
                image = R.drawable.tutorial_intro;
                break;
        }

        final Point size = ScreenUtil.getDisplaySize(application);
        // The display width and height are passed to BitmapUtil as the target size for decoding
        // the chosen resource.
        final Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(getResources(), image, size.x, size.y);

        tutorialImage.setImageBitmap(bitmap);

        return v;
    }
}
