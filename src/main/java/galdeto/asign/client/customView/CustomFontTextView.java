/*
 * Reads two boolean style attributes from the layout XML and applies a matching typeface from
 * AsignSkinManager. The attribute constructors call init, which reads the italic and bold flags
 * and hands them to setMyFont, then recycles the TypedArray.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.skin.AsignSkinManager;

public class CustomFontTextView extends AppCompatTextView {
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The TypedArray has to be recycled after use, which init does once both flags have been
        // read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

        boolean isItalic = typedArray.getBoolean(R.styleable.CustomFontTextView_customFontItalic, false);
        boolean isBold = typedArray.getBoolean(R.styleable.CustomFontTextView_customFontBold, false);

        setMyFont(isItalic, isBold);
        typedArray.recycle();
    }

    private void setMyFont(boolean isItalic, boolean isBold) {
        // Skipped in the layout editor preview, so the preview keeps the default typeface.
        if (!isInEditMode()) {
            try {
                AsignSkinManager.FontKey mainFontKey = isItalic ? AsignSkinManager.FontKey.FontItalic : AsignSkinManager.FontKey.FontNormal;

                setTypeface(AsignSkinManager.getFont(mainFontKey));

                if (isBold) {
                    // Bold sets the normal font with the BOLD style, replacing the typeface set
                    // just above.
                    setTypeface(AsignSkinManager.getFont(AsignSkinManager.FontKey.FontNormal), Typeface.BOLD);
                }
            } catch (AsignSkinManager.AsignSkinException e) {
                // A missing font is only logged, and the view keeps whatever typeface it already
                // had.
                Log.e("CustomFontTextView", "ERROR: AsignSkinManager doesn't have source_sans_pro assigned for CustomFontTextViews??");
            }
        }
    }
}
