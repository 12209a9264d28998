/*
 * Wraps an existing RelativeLayout row into three Spinner fields, requiring children with ids
 * firstSpinner, secondSpinner and thirdSpinner. bind is the only way to build it, since there is
 * no inflate method. TraceScreenBinding uses it for its spinnersLayout child.
 */
package app.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class SpinnerRowBinding {
  @NonNull
  public final Spinner timeSpinner;

  @NonNull
  public final Spinner signalSpinner;

  @NonNull
  public final Spinner templateSpinner;

  @NonNull
  private final RelativeLayout rootView;

  private SpinnerRowBinding(@NonNull RelativeLayout rootView, @NonNull Spinner firstSpinner,
      @NonNull Spinner secondSpinner, @NonNull Spinner thirdSpinner) {
    this.rootView = rootView;
    // Positional ids map to named fields: firstSpinner becomes timeSpinner, secondSpinner becomes
    // signalSpinner and thirdSpinner becomes templateSpinner.
    this.timeSpinner = firstSpinner;
    this.signalSpinner = secondSpinner;
    this.templateSpinner = thirdSpinner;
  }

  @NonNull
  public static SpinnerRowBinding bind(@NonNull View rootView) {
    int id;
    // A missing spinner throws a NullPointerException naming it. Earlier lookups win, so a row
    // missing all three spinners reports firstSpinner.
    missingId: {
      id = R.id.firstSpinner;
      Spinner firstSpinner = ViewBindings.findChildViewById(rootView, id);
      if (firstSpinner == null) {
        break missingId;
      }

      id = R.id.secondSpinner;
      Spinner secondSpinner = ViewBindings.findChildViewById(rootView, id);
      if (secondSpinner == null) {
        break missingId;
      }

      id = R.id.thirdSpinner;
      Spinner thirdSpinner = ViewBindings.findChildViewById(rootView, id);
      if (thirdSpinner == null) {
        break missingId;
      }

      return new SpinnerRowBinding((RelativeLayout) rootView, firstSpinner, secondSpinner,
          thirdSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
