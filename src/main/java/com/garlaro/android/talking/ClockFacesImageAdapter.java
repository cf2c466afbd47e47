/*
 * Shows ten clock-face drawables as thumbnails in a Gallery. The constructor builds one ImageView
 * per drawable and reuses it. Each view is square, 100 density-independent pixels on a side,
 * stretched to fit, and uses the theme's gallery item background. getView hands back those same
 * views, and setFocus marks one of them as focused and selected.
 */
package com.garlaro.android.talking;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ClockFacesImageAdapter extends BaseAdapter {
    
    /**
     * Background resource id read from the Gallery1 styleable. It is 0 when the theme does not
     * define it, and setBackgroundResource(0) then leaves the views without a background.
     */
    int mGalleryItemBackground;
    
    private ImageView[] images = new ImageView[10];
    
    private Integer[] mImageIds = {
            R.drawable.cl01,
            R.drawable.cl02,
            R.drawable.cl03,
            R.drawable.cl04,
            R.drawable.cl05,
            R.drawable.cl06,
            R.drawable.cl07,
            R.drawable.cl08,
            R.drawable.cl09,
            R.drawable.cl10          
    };
    
    public ClockFacesImageAdapter(Context c) {
        TypedArray attr = c.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = attr.getResourceId(
                R.styleable.Gallery1_android_galleryItemBackground, 0
        );
        attr.recycle();
        
        // Converts 100 dp to pixels. For example, a density of 1.5 gives 150 px.
        int fp = (int) (100 * c.getResources().getDisplayMetrics().density); 

        for (int i = 0; i < 10; i++)
        {
            images[i] = new ImageView(c);
            images[i].setImageResource(mImageIds[i]);
            images[i].setScaleType(ImageView.ScaleType.FIT_XY);
            images[i].setLayoutParams(new Gallery.LayoutParams(fp, fp));
            images[i].setBackgroundResource(mGalleryItemBackground);
        }    
    }
    
    public int getCount() {
        return mImageIds.length;
    }

    public Object getItem(int position) {
        return position;
    }

    /**
     * Returns the drawable resource id, not the position, as the item id.
     */
    public long getItemId(int position) {
        return mImageIds[position];
    }

    /**
     * num must be 0–9, or the array access throws.
     */
    public void setFocus(int num)
    {
    	images[num].requestFocus();
    	images[num].computeScroll();
    	images[num].setSelected(true);    
	}

	/**
	 * Ignores convertView and always returns the view built for that position in the constructor.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    return images[position];
    }
}
