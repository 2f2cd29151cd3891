// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves:
// only the member that ActivityMainBinding implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: the views of one layout, under its root. */
public interface ViewBinding {

    @NonNull
    View getRoot();
}
