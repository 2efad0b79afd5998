/*
 * ScrollHelper that only holds the NestedScrollView it was created with.
 */
package unnamed;

import androidx.core.widget.NestedScrollView;

public final class ModernScrollHelper implements ScrollHelper {
    public final NestedScrollView view;

    public ModernScrollHelper(NestedScrollView view) {
        this.view = view;
    }
}
