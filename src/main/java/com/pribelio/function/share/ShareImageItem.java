/*
 * Custom RelativeLayout that inflates a share item layout into itself when constructed. It exposes
 * the resulting icon image and text label views for callers to fill, and holds a ShareItemData
 * object they can attach and read back.
 */
package com.pribelio.function.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.R;

public class ShareImageItem extends RelativeLayout{

    private ShareItemData itemData;
    private ImageView icon;
    private TextView label;

    /**
     * Both constructors run initView, so the child views exist as soon as the view is built from
     * XML.
     */
    public ShareImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShareImageItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating with this view as root and attachToRoot true adds the layout's children directly
     * under this RelativeLayout. The findViewById lookups must come after the inflate, or they
     * would find nothing.
     */
    private void initView(){
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.share_image_layout_item, this, true);

        icon = (ImageView) findViewById(R.id.share_icon);
        label = (TextView) findViewById(R.id.share_label);
    }

    public ShareItemData getItemData() {
        return itemData;
    }

    public void setItemData(ShareItemData itemData) {
        this.itemData = itemData;
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getLabel() {
        return label;
    }

    public static class ShareItemData{
    }
}
