/*
 * Binds the trace_screen layout, a FrameLayout root, into typed fields for its buttons, texts, a
 * TraceContainer and panel layouts, plus three nested bindings for child rows. bind walks the
 * children in one fixed order. Required views break to the error path when missing. The separator,
 * contentLayout, iconImage and footerLayout lookups are stored even when null. The headerLayout,
 * controlsLayout and spinnersLayout children are handed to ActionRowBinding, ControlBarBinding and
 * SpinnerRowBinding, and a failing nested bind throws its own exception naming the nested child's
 * id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;
import com.talrorex.mobile.views.TraceContainer;

public final class TraceScreenBinding {
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final View divider;

  /**
   * May be null, because bind stores the R.id.footerLayout lookup without checking it.
   */
  @Nullable
  public final RelativeLayout footerLayout;

  @NonNull
  public final ActionRowBinding headerBinding;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final RelativeLayout panelLayout;

  /**
   * May be null, because bind does not check the R.id.separator lookup.
   */
  @Nullable
  public final View separator;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView titleText;

  @NonNull
  private final FrameLayout rootView;

  /**
   * Has no annotation but may be null, because bind stores the R.id.iconImage result as is.
   */
  public final ImageView iconImage;

  @Nullable
  public final RelativeLayout contentLayout;

  @NonNull
  public final ControlBarBinding controlsBinding;

  @NonNull
  public final TraceContainer traceContainer;

  @NonNull
  public final SpinnerRowBinding spinnersBinding;

  /**
   * Parameters follow bind's lookup order, with nested bindings in place of their container views.
   * Any reordering here must be matched in the constructor call at the end of bind.
   */
  private TraceScreenBinding(@NonNull FrameLayout rootView, @NonNull ImageButton backButton,
      @NonNull View divider, @NonNull ImageButton menuButton, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @Nullable View separator, @NonNull TextView statusText,
      @NonNull TextView timeText, @NonNull ActionRowBinding headerBinding,
      @NonNull Button actionButton, @NonNull TraceContainer traceContainer,
      @NonNull ControlBarBinding controlsBinding, @Nullable RelativeLayout contentLayout,
      ImageView iconImage, @NonNull SpinnerRowBinding spinnersBinding,
      @Nullable RelativeLayout footerLayout, @NonNull RelativeLayout panelLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.divider = divider;
    this.menuButton = menuButton;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.separator = separator;
    this.statusText = statusText;
    this.timeText = timeText;
    this.headerBinding = headerBinding;
    this.actionButton = actionButton;
    this.traceContainer = traceContainer;
    this.controlsBinding = controlsBinding;
    this.contentLayout = contentLayout;
    this.iconImage = iconImage;
    this.spinnersBinding = spinnersBinding;
    this.footerLayout = footerLayout;
    this.panelLayout = panelLayout;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the screen's own root for bind. Attaching is done
    // by addView when requested, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.trace_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.separator;
      // There is no null check here. The next required lookup overwrites id before any break, so a
      // missing separator never reaches the error message.
      View separator = ViewBindings.findChildViewById(rootView, id);

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      // Only the container is checked here. Its children are checked by ActionRowBinding.bind,
      // which also casts the container to RelativeLayout.
      View headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }
      // If the row lacks its title or button, the exception comes from ActionRowBinding.bind and
      // names actionRowTitle or actionRowButton; the message code at the end of this method is not
      // reached.
      ActionRowBinding headerBinding = ActionRowBinding.bind(headerLayout);

      id = R.id.actionButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.traceContainer;
      TraceContainer traceContainer = ViewBindings.findChildViewById(rootView, id);
      if (traceContainer == null) {
        break missingId;
      }

      id = R.id.controlsLayout;
      View controlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlsLayout == null) {
        break missingId;
      }
      // Same pattern: ControlBarBinding.bind requires playButton, stopButton and modeSpinner
      // inside controlsLayout and throws its own exception otherwise.
      ControlBarBinding controlsBinding = ControlBarBinding.bind(controlsLayout);

      id = R.id.contentLayout;
      // contentLayout and iconImage are optional. The id set here is replaced at the
      // spinnersLayout lookup before any break can use it.
      RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.iconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);

      id = R.id.spinnersLayout;
      View spinnersLayout = ViewBindings.findChildViewById(rootView, id);
      if (spinnersLayout == null) {
        break missingId;
      }
      SpinnerRowBinding spinnersBinding = SpinnerRowBinding.bind(spinnersLayout);

      id = R.id.footerLayout;
      // Optional like separator; the panelLayout lookup resets id before the only break that could
      // follow.
      RelativeLayout footerLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.panelLayout;
      RelativeLayout panelLayout = ViewBindings.findChildViewById(rootView, id);
      if (panelLayout == null) {
        break missingId;
      }

      return new TraceScreenBinding((FrameLayout) rootView, backButton, divider, menuButton,
          titleText, subtitleText, separator, statusText, timeText, headerBinding, actionButton,
          traceContainer, controlsBinding, contentLayout, iconImage, spinnersBinding, footerLayout,
          panelLayout);
    }
    // Reached only through a break, for a required direct child of this root. For example, a
    // missing timeText gives a message ending in the resource name of R.id.timeText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
