/*
 * Binds the activity_main layout to typed fields. The inflate methods inflate the layout and pass
 * its root to bind. bind looks up five child views by id in a fixed order and stores them, with
 * the root, in final fields. If a child is absent, bind stops at the first missing id and throws
 * with its name. Callers use getRoot as the screen's view and reach the children through the
 * public fields.
 */
package ai.alnovan.arene.databinding;

import ai.alnovan.arene.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding implements ViewBinding {

    @NonNull

    private final FrameLayout rootView;

    @NonNull

    public final ProgressBar attente;

    @NonNull

    public final Button boutonReessayer;

    @NonNull

    public final TextView messageHorsLigne;

    @NonNull

    public final LinearLayout panneauHorsLigne;

    @NonNull

    public final WebView vue;

    /**
     * Instances come only from bind, after every lookup has returned a view, so each field is
     * non-null once built.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar attente,
            @NonNull Button boutonReessayer, @NonNull TextView messageHorsLigne,
            @NonNull LinearLayout panneauHorsLigne, @NonNull WebView vue) {
        this.rootView = rootView;

        this.attente = attente;

        this.boutonReessayer = boutonReessayer;

        this.messageHorsLigne = messageHorsLigne;

        this.panneauHorsLigne = panneauHorsLigne;

        this.vue = vue;

    }

    @Override

    @NonNull

    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull

    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, LayoutInflater ignores the layout_ attributes on the XML root, since
        // there is nothing to resolve them against.
        return inflate(inflater, null, false);
    }

    @NonNull

    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached and added by hand, so the returned root is the
        // layout's own root and not parent; when attachToParent is true, parent must be non-null
        // or addView fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }

        return bind(root);
    }

    @NonNull

    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Updated before each lookup so the message after the block reports exactly the view that
        // failed.
        int id;
        ProgressBar attente;
        Button boutonReessayer;
        TextView messageHorsLigne;
        LinearLayout panneauHorsLigne;
        WebView vue;

        // Leaving this block means a required child view was not found; id then names it.
        missingId: {
            id = R.id.attente;
            attente = ViewBindings.findChildViewById(rootView, id);
            if (attente == null) {
                break missingId;
            }
            id = R.id.boutonReessayer;
            boutonReessayer = ViewBindings.findChildViewById(rootView, id);
            if (boutonReessayer == null) {
                break missingId;
            }
            id = R.id.messageHorsLigne;
            messageHorsLigne = ViewBindings.findChildViewById(rootView, id);
            if (messageHorsLigne == null) {
                break missingId;
            }
            id = R.id.panneauHorsLigne;
            panneauHorsLigne = ViewBindings.findChildViewById(rootView, id);
            if (panneauHorsLigne == null) {
                break missingId;
            }
            id = R.id.vue;
            vue = ViewBindings.findChildViewById(rootView, id);
            if (vue == null) {
                break missingId;
            }
            // The cast requires the layout root to be a FrameLayout; any other root type throws
            // ClassCastException here.
            return new ActivityMainBinding((FrameLayout) rootView, attente, boutonReessayer, messageHorsLigne,
                    panneauHorsLigne, vue);
        }

        // getResourceName turns the numeric id into its package:type/name form, which is easier to
        // read in the exception message.
        String missingId = rootView.getResources().getResourceName(id);

        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
