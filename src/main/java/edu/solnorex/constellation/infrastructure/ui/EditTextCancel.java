package edu.solnorex.constellation.infrastructure.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import edu.solnorex.constellation.R;

/**
 * An editable TextView that shows a cancel icon while it holds text.
 */
public class EditTextCancel extends TextView {
    private Drawable drawable;
    private Drawable[] compoundDrawables;

    /**
     * Delegates with no attributes, so the platform edit text style still applies.
     */
    public EditTextCancel(final Context context) {
        this(context, null);
    }

    public EditTextCancel(final Context context, final AttributeSet attrs) {
        // Uses the platform edit text style as the default, so the view looks like an EditText.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextCancel(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cancel icon is loaded once. If it is null, no watcher is attached and touches never
        // clear the text.
        drawable = getResources().getDrawable(R.drawable.btn_search_cancel);
        if (drawable != null) {
            // Rechecks on every change, including changes made through setText, so the icon
            // follows the text.
            addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    showOrHideCancel();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Sets the starting state, since the watcher only fires on later changes.
            showOrHideCancel();
        }
    }

    /**
     * Public so callers can resync the icon. The watcher already does this after each edit.
     */
    public void showOrHideCancel() {
        setCancelVisible(getText().length() > 0);
    }

    private void setCancelVisible(final boolean visible) {
        // Captured once, on the first call from the constructor, before the cancel icon is ever
        // set. Hiding puts the original right drawable, index 2, back. Drawables set by callers
        // later are not picked up.
        if (compoundDrawables == null) {
            compoundDrawables = getCompoundDrawables();
        }

        if (visible) {
            setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0],
                    compoundDrawables[1], drawable, compoundDrawables[3]);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0],
                    compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (drawable != null) {
            final float x = event.getX();
            // The hit area is a strip as wide as the icon, inside the right padding. Example:
            // width 480, right padding 16 and icon 48 give x > 416.
            if (x > (getWidth() - getPaddingRight() - drawable.getIntrinsicWidth())) {

                setText("");
                setCancelVisible(false);
            }
        }
        // The event still reaches the base class, so cursor handling goes on after a clear.
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean getDefaultEditable() {
        // Together with the arrow key movement method, this lets the TextView be typed into like
        // an EditText.
        return true;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return ArrowKeyMovementMethod.getInstance();
    }

    @Override
    public CharSequence getText() {
        return super.getText();
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // The requested buffer type is ignored. Text is always stored as editable.
        super.setText(text, BufferType.EDITABLE);
    }

    /**
     * Select from start to stop in the text.
     *
     * @param start Start index
     * @param stop  End index.
     */
    public void setSelection(final int start, final int stop) {
        Selection.setSelection((Spannable) this.getText(), start, stop);
    }

    /**
     * Move the selection to the specified index.
     *
     * @param index Move the selection cursor to this index.
     */
    public void setSelection(final int index) {
        Selection.setSelection((Spannable) this.getText(), index);
    }

    /**
     * Selects all of the text in the TextView
     */
    public void selectAll() {
        Selection.selectAll((Spannable) this.getText());
    }

    /**
     * Extends the selection to the specified index.
     *
     * @param index Extend the selection to this index.
     */
    public void extendSelection(final int index) {
        Selection.extendSelection((Spannable) this.getText(), index);
    }

    /**
     * Sets the ellipsize mode; the marquee mode is not allowed for editable text.
     *
     * @param truncateAt The ellipsize mode
     * @throws IllegalArgumentException If the mode is MARQUEE
     */
    @Override
    public void setEllipsize(final TextUtils.TruncateAt truncateAt) {
        if (truncateAt == TextUtils.TruncateAt.MARQUEE)
            throw new IllegalArgumentException("EditText cannot use the ellipsize mode " +
                    "TextUtils.TruncateAt.MARQUEE");
        super.setEllipsize(truncateAt);
    }
}
