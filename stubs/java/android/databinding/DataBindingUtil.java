/*
 * Stand-in for the data-binding runtime android.databinding (not served): sets or inflates a
 * layout and returns its binding, found through the application's mapper.
 */
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static final DataBinderMapper mapper = new DataBinderMapperImpl();

    private DataBindingUtil() {
    }

    /** Inflates the layout and returns its binding; with attachToParent the new roots are bound. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        int childrenBefore = parent == null || !attachToParent ? 0 : parent.getChildCount();
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            return (T) bindToAddedViews(parent, childrenBefore, layoutId);
        }
        return (T) mapper.getDataBinder(null, view, layoutId);
    }

    /** Sets the activity's content to the layout and returns the binding of the content's roots. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return (T) bindToAddedViews(content, 0, layoutId);
    }

    private static ViewDataBinding bindToAddedViews(ViewGroup parent, int startChild, int layoutId) {
        int added = parent.getChildCount() - startChild;
        if (added == 1) {
            return mapper.getDataBinder(null, parent.getChildAt(startChild), layoutId);
        }
        View[] roots = new View[added];
        for (int i = 0; i < added; i++) {
            roots[i] = parent.getChildAt(startChild + i);
        }
        return mapper.getDataBinder(null, roots, layoutId);
    }
}
