/*
 * Picks a scroll helper once, when it is built: the modern one, given the view, on API 35 and
 * above, otherwise a legacy one.
 */
package unnamed;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

public final class NestedScrollHelper {
    public final ScrollHelper scrollHelper;

    public NestedScrollHelper(NestedScrollView nestedScrollView) {
        this.scrollHelper = Build.VERSION.SDK_INT >= 35 ? new ModernScrollHelper(nestedScrollView) : new LegacyScrollHelper();
    }
}
