/*
 * A RelativeLayout that measures itself as a square by handing its width spec to the superclass as
 * the height spec too. Only the two-argument constructor, the one used when inflating from XML,
 * keeps the context in a field; the other constructors just forward to the superclass.
 */
package com.zaldelin.faberlicapp.gallery.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zaldelin.faberlicapp.R;

class SquareLayout_Catalog extends RelativeLayout {

    private Context _context = null;

    public SquareLayout_Catalog(Context context) {
        super(context);
    }
    public SquareLayout_Catalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }
    public SquareLayout_Catalog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareLayout_Catalog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * With an exact width of 300 px, the height spec is also exactly 300 px, so the children are
     * laid out in a 300 by 300 box.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // width spec used for both dimensions to keep the layout square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SquareLayout_Catalog catalog = (SquareLayout_Catalog) inflater.inflate(R.layout.gallery_thumbnail_catalog,
                container, false);
    }
    public void addTitle (){

    }
}
