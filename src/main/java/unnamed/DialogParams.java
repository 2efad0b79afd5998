/*
 * Holds the settings a dialog is built from: a themed context and its layout inflater, icon,
 * title, custom view or message, two buttons with their handlers, a list adapter with its item
 * click listener, and whether the dialog can be cancelled.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

public final class DialogParams {
    public final ContextThemeWrapper context;
    public final LayoutInflater inflater;
    public Drawable icon;
    public CharSequence title;
    public View customView;
    public String message;
    public String positiveButtonText;
    public PositiveButtonHandler positiveButtonClickListener;
    public String negativeButtonText;
    public NegativeButtonHandler negativeButtonClickListener;
    public ListAdapter adapter;
    public DialogInterface.OnClickListener itemClickListener;
    public boolean cancelable;
    /**
     * Starts at -1, so no list item is checked until a position is set.
     */
    public int checkedItem = -1;

    public DialogParams(ContextThemeWrapper contextThemeWrapper) {
        this.context = contextThemeWrapper;
        this.inflater = (LayoutInflater) contextThemeWrapper.getSystemService("layout_inflater");
    }
}
