/*
 * Holds typed references to the trace screen's views, found once in an inflated trace_fragment
 * layout. inflate builds the view tree and passes its root to bind, which looks up each child by
 * id in a fixed order and fails on the first one that is absent; callers then use the public
 * fields and getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.views.TraceContainer;

import com.talrorex.mobile.R;

/**
 * Binds the session trace screen: the trace view, its time and signal spinners and the
 * autofit and default-fit buttons.
 */
public final class TraceFragmentBinding {
  /**
   * Private and reached through getRoot, so callers get the root only as the layout's outermost
   * view.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TraceContainer signalView;

  @NonNull
  public final Spinner timeSpinner;

  @NonNull
  public final Spinner signalSpinner;

  @NonNull
  public final ImageButton btnAutofit;

  @NonNull
  public final ImageButton btnDefaultfit;

  /**
   * Private so instances come only from bind, after each of the five child views has been found
   * non-null.
   */
  private TraceFragmentBinding(@NonNull RelativeLayout rootView, @NonNull TraceContainer signalView,
      @NonNull Spinner timeSpinner, @NonNull Spinner signalSpinner, @NonNull ImageButton btnAutofit,
      @NonNull ImageButton btnDefaultfit) {
    this.rootView = rootView;
    this.signalView = signalView;
    this.timeSpinner = timeSpinner;
    this.signalSpinner = signalSpinner;
    this.btnAutofit = btnAutofit;
    this.btnDefaultfit = btnDefaultfit;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so parent only supplies layout params. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.trace_fragment, parent, false);
    // Adds the root as the last child of parent, after inflation has finished.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceFragmentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the code after it still knows which lookup failed.
    int id;
    // The exception names the first missing id, as package:id/name.
    missingId: {
      // Each lookup sets id before searching, so a break leaves id holding the id that was not
      // found.
      id = R.id.signal_view;
      TraceContainer signalView = ViewBindings.findChildViewById(rootView, id);
      if (signalView == null) {
        break missingId;
      }

      id = R.id.time_spinner;
      Spinner timeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (timeSpinner == null) {
        break missingId;
      }

      id = R.id.signal_spinner;
      Spinner signalSpinner = ViewBindings.findChildViewById(rootView, id);
      if (signalSpinner == null) {
        break missingId;
      }

      id = R.id.btn_autofit;
      ImageButton btnAutofit = ViewBindings.findChildViewById(rootView, id);
      if (btnAutofit == null) {
        break missingId;
      }

      id = R.id.btn_defaultfit;
      ImageButton btnDefaultfit = ViewBindings.findChildViewById(rootView, id);
      if (btnDefaultfit == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a RelativeLayout.
      return new TraceFragmentBinding((RelativeLayout) rootView, signalView, timeSpinner,
          signalSpinner, btnAutofit, btnDefaultfit);
    }
    // Reached only by a break, since the block otherwise ends in a return.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block; a layout that lacks any of these ids
    // fails here at bind time rather than later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
