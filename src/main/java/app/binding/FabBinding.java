/*
 * Inflates the fab layout or binds an existing FrameLayout root, exposing a FloatingActionButton
 * and a TextView label found by id. inflate always routes through bind, so an inflated layout
 * missing either child fails at once with a NullPointerException naming that child's id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrorex.mobile.R;

public final class FabBinding {
  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView label;

  @NonNull
  private final FrameLayout rootView;

  private FabBinding(@NonNull FrameLayout rootView, @NonNull FloatingActionButton fab,
      @NonNull TextView label) {
    this.rootView = rootView;
    this.fab = fab;
    this.label = label;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so inflate returns the new root rather than
    // parent. The addView below attaches it when asked, and bind still receives the inflated root.
    View root = inflater.inflate(R.layout.fab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FabBinding bind(@NonNull View rootView) {
    int id;
    // fab is looked up before label, so when both are missing the message names only fab's id.
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new FabBinding((FrameLayout) rootView, fab, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
