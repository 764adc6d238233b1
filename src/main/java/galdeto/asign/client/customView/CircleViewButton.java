/*
 * Compound view that inflates a layout holding a caption TextView and an icon ImageView, then
 * styles them from optional XML attributes. Every constructor routes to init, which inflates the
 * children and caches them in mTextView and mImage before any attribute is applied. The later
 * setters and getters all act on those cached children. The attributes set caption text, icon
 * resource, caption size, caption colour and icon tint, and each is applied only when present.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;

/**
 * Create a view to display a button image and caption
 */

public class CircleViewButton extends RelativeLayout{

    private TextView mTextView;
    private ImageView mImage;

    public CircleViewButton(Context context) {
        super(context);
        init(context, null);
    }

    public CircleViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleViewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CircleViewButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as root, the layout's children are attached directly to it, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.circle_view_item, this);
        mTextView = (TextView) findViewById(R.id.circleViewItem_titleTextView);
        mImage = (ImageView) findViewById(R.id.circleViewItem_iconImageView);
        if (attrs != null) {
            // Only reached when inflated from XML; the one-argument constructor passes null and
            // skips all attribute styling.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleViewButton);
            String text = a.getString(R.styleable.CircleViewButton_buttonText);
            int resourceImageId = a.getResourceId(R.styleable.CircleViewButton_buttonImage, 0);
            // getDimension converts dp or sp values to pixels, which is why the size is later set
            // with COMPLEX_UNIT_PX; 0 means the attribute is absent.
            float textSize = a.getDimension(R.styleable.CircleViewButton_buttonTextSize, 0);
            // -1 marks an absent colour; since -1 is also the int value of opaque white, that
            // colour likewise leaves the default unchanged.
            int textColor = a.getColor(R.styleable.CircleViewButton_buttonTextColor, -1);
            int imageColor = a.getColor(R.styleable.CircleViewButton_buttonImageColor, -1);
            if (text != null && mTextView != null) {
                mTextView.setText(text);
            }

            // A resource id of 0 means no image attribute, so the layout's own icon stays.
            if (resourceImageId > 0 && mImage != null) {
                mImage.setImageResource(resourceImageId);
            }

            if (textSize > 0 && mTextView != null) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (textColor != -1) {
                mTextView.setTextColor(textColor);
            }

            if (imageColor != -1) {
                mImage.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
            }

            // Returns the TypedArray to the framework for reuse; it must not be read after this
            // call.
            a.recycle();
        }
    }

    /**
     * Exposes the cached children so callers can change properties that no setter here covers.
     */
    public TextView getTextView() {
        return mTextView;
    }

    public ImageView getImage() {
        return mImage;
    }

    public void setImageColourFilter(int color, PorterDuff.Mode mode) {
        mImage.setColorFilter(color, mode);
    }

    public void scaleImage(float x, float y) {
        mImage.setScaleX(x);
        mImage.setScaleY(y);
    }

    public void setText(String str) {
        mTextView.setText(str);
    }

    public void setTextVisibility(int visibilty) {
        mTextView.setVisibility(visibilty);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setImageDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void setImageColorFilter(int color) {
        // SRC_ATOP paints the colour only where the icon has pixels, so its transparent areas stay
        // transparent.
        mImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Takes a colour int and sets a solid colour, unlike the framework setBackground, which takes
     * a Drawable.
     */
    public void setBackground(int color){
        this.setBackgroundColor(color);
    }
}
