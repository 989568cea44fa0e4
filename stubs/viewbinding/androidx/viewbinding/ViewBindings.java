// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the lookup that
// generated bindings use to find each view of their layout by id.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

public final class ViewBindings {
    private ViewBindings() { }

    /** Finds the view with the id among the descendants of rootView, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int index = 0; index < group.getChildCount(); index++) {
            View found = group.getChildAt(index).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
