/*
 * Wraps an existing RelativeLayout row in typed fields for two image buttons and a spinner, and
 * fails at once with a NullPointerException naming the first required child id that bind could not
 * find.
 */
package app.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds a row of next and previous buttons and a test spinner. It is bound from TraceScreenBinding for
 * controlsLayout and has no inflate method, so the root must already exist.
 */
public final class ControlBarBinding {
  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton previousButton;

  @NonNull
  public final Spinner testSpinner;

  @NonNull
  private final RelativeLayout rootView;

  private ControlBarBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton playButton,
      @NonNull ImageButton stopButton, @NonNull Spinner modeSpinner) {
    this.rootView = rootView;
    // Fields take their views from differently named ids: nextButton from R.id.playButton,
    // previousButton from R.id.stopButton and testSpinner from R.id.modeSpinner.
    this.nextButton = playButton;
    this.previousButton = stopButton;
    this.testSpinner = modeSpinner;
  }

  @NonNull
  public static ControlBarBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so breaking out of this labeled block leaves id
    // holding the missing view's id. Lookups run play, then stop, then mode, so a row missing both
    // stopButton and modeSpinner reports only stopButton.
    missingId: {
      id = R.id.playButton;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.modeSpinner;
      Spinner modeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (modeSpinner == null) {
        break missingId;
      }

      return new ControlBarBinding((RelativeLayout) rootView, playButton, stopButton, modeSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
