/*
 * Stand-in for androidx.viewbinding (the view binding runtime), which Maven Central does not
 * serve: only what the app's bindings use.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
