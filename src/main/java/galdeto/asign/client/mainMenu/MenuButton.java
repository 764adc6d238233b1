/*
 * Wraps a layout resource, chosen by the caller, in a LinearLayout whose text view and icon image
 * view are looked up by fixed ids. The constructor stores the resource before init inflates it,
 * and each method then forwards to one of those two views. The layout must contain both ids, or
 * the lookups return null and later calls fail. The icon can be tinted directly with
 * setImageViewColor, or through its background with setColourFilter.
 */
package galdeto.asign.client.mainMenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galdeto.asign.client.R;

public class MenuButton extends LinearLayout{

    private TextView buttonNameTextView;
    private ImageView buttonIconImageView;
    private int buttonResource;

    /**
     * buttonResource is stored before init because init inflates it.
     */
    public MenuButton(Context context, int buttonResource) {
        super(context);
        this.buttonResource = buttonResource;
        init(context);
    }

    public void init(Context context){

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated views its children, so the findViewById
        // lookups below search them.
        inflater.inflate(buttonResource, this, true);

        buttonNameTextView = (TextView) findViewById(R.id.menuButton_buttonNameTextView);

        buttonIconImageView = (ImageView) findViewById(R.id.menuButton_buttonIconImageView);
    }

    public TextView getTextView() {
        return buttonNameTextView;
    }

    public void setImageViewColor(int color){
        this.buttonIconImageView.setColorFilter(color);
    }

    public void setText(String text){
        buttonNameTextView.setText(text);
    }

    public void setColourFilter(int color, PorterDuff.Mode mode) {
        // Tints the icon view's background drawable, not its image, so the layout must give the
        // icon a background.
        buttonIconImageView.getBackground().setColorFilter(color, mode);
    }

    public void hideTextView(boolean hide){
        buttonNameTextView.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setDrawable(Drawable drawable) {
        buttonIconImageView.setImageDrawable(drawable);
    }

    public void scaleImage(float x, float y){
        buttonIconImageView.setScaleX(x);
        buttonIconImageView.setScaleY(y);
    }
}
