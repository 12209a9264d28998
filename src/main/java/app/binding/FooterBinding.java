/*
 * Resolves the footer's button and two labels beneath a root that is already inflated; the caller
 * supplies that view, as there is no inflate here. bind looks up start_check_button, then
 * not_started_label, then not_available_label. It stops at the first one absent and throws
 * NullPointerException carrying that view's resource name; otherwise it casts the root to
 * LinearLayout.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds the sensor panel footer: the start-check button and its two status labels. It is bound
 * from SensorPanelBinding for sensor_status_footer and has no inflate method.
 */
public final class FooterBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button startCheckButton;

  @NonNull
  public final TextView notStartedLabel;

  @NonNull
  public final TextView notAvailableLabel;

  private FooterBinding(@NonNull LinearLayout rootView, @NonNull Button startCheckButton,
      @NonNull TextView notStartedLabel, @NonNull TextView notAvailableLabel) {
    this.rootView = rootView;
    this.startCheckButton = startCheckButton;
    this.notStartedLabel = notStartedLabel;
    this.notAvailableLabel = notAvailableLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The view lookups run before the cast, so a root missing a view fails with
   * NullPointerException. A root of the wrong type that holds all three views fails with
   * ClassCastException.
   */
  @NonNull
  public static FooterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.start_check_button;
      Button startCheckButton = ViewBindings.findChildViewById(rootView, id);
      if (startCheckButton == null) {
        break missingId;
      }

      id = R.id.not_started_label;
      TextView notStartedLabel = ViewBindings.findChildViewById(rootView, id);
      if (notStartedLabel == null) {
        break missingId;
      }

      id = R.id.not_available_label;
      TextView notAvailableLabel = ViewBindings.findChildViewById(rootView, id);
      if (notAvailableLabel == null) {
        break missingId;
      }

      return new FooterBinding((LinearLayout) rootView, startCheckButton, notStartedLabel,
          notAvailableLabel);
    }
    // If start_check_button is found but not_started_label is not, id still holds
    // R.id.not_started_label and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
