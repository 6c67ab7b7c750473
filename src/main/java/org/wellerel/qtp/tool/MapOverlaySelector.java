/*
 * Holds the parts that belong to one map tile source: the button and label that choose it, the
 * tile source itself, and two drawables, one common and one selected. The class only stores and
 * returns these, with no logic of its own.
 */
package org.wellerel.qtp.tool;

import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.TextView;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class MapOverlaySelector {
   private Drawable mCommonDrawable;
   private Drawable mSelectedDrawable;
   private ImageButton mImageButton;
   private TextView mTextView;
   private OnlineTileSourceBase mOnlineTileSourceBase;

    /**
     * All five references are kept as given, with no null checks, and cannot be changed later
     * because there are no setters.
     */
    public MapOverlaySelector(ImageButton imageButton, TextView textView, OnlineTileSourceBase onlineTileSourceBase, Drawable commonDrawable, Drawable selectedDrawable){
        mImageButton = imageButton;
        mTextView = textView;
        mOnlineTileSourceBase = onlineTileSourceBase;
        mCommonDrawable = commonDrawable;
        mSelectedDrawable = selectedDrawable;
    }
    public ImageButton getImageButton(){
        return mImageButton;
    }
    public TextView getTextView(){
        return mTextView;
    }
    public OnlineTileSourceBase getTileSource(){
        return mOnlineTileSourceBase;
    }

    public Drawable getCommonDrawable() {
        return mCommonDrawable;
    }

    public Drawable getSelectedDrawable() {
        return mSelectedDrawable;
    }
}
