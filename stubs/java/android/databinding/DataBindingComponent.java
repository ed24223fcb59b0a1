/*
 * Stand-in for the data-binding runtime android.databinding (not served): the component handed
 * to bindings. The app's layouts use no binding adapters, so it has no members.
 */
package android.databinding;

public interface DataBindingComponent {
}
