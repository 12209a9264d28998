/*
 * Binds an already inflated row, whose root must be a RelativeLayout, to typed fields for a title
 * text and one button. bind looks up each child by id and either builds the binding or throws a
 * NullPointerException naming the first id it could not find. There is no inflate method, so
 * callers such as TraceScreenBinding pass in a row that already exists.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class ActionRowBinding {
  @NonNull
  public final Button startRecordingButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  private final RelativeLayout rootView;

  private ActionRowBinding(@NonNull RelativeLayout rootView, @NonNull TextView titleText,
      @NonNull Button actionButton) {
    this.rootView = rootView;
    this.titleText = titleText;
    // The button found under R.id.actionRowButton is stored as startRecordingButton.
    this.startRecordingButton = actionButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionRowTitle;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.actionRowButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      return new ActionRowBinding((RelativeLayout) rootView, titleText, actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
