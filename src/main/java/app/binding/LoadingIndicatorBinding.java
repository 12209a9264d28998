/*
 * Both inflate overloads inflate loading_indicator and hand its root to bind. bind checks the nine
 * children in a fixed order and either builds a binding holding them or throws naming the first
 * missing id. Once built, the fields give direct typed access to each image, spinner and the
 * message text, and getRoot returns the LinearLayout root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import com.talrorex.mobile.R;

/**
 * Binds a loading indicator: four pairs of an image and a circular progress indicator (iconOne
 * with spinnerOne through iconFour with spinnerFour) and a message text, all under a LinearLayout
 * root. All nine children are required.
 */
public final class LoadingIndicatorBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconOne;

  @NonNull
  public final CircularProgressIndicator spinnerOne;

  @NonNull
  public final ImageView iconTwo;

  @NonNull
  public final CircularProgressIndicator spinnerTwo;

  @NonNull
  public final ImageView iconThree;

  @NonNull
  public final CircularProgressIndicator spinnerThree;

  /**
   * messageText sits between the third and fourth pairs because the fields follow the lookup
   * order, where progress_text comes before four and pb_four.
   */
  @NonNull
  public final TextView messageText;

  @NonNull
  public final ImageView iconFour;

  @NonNull
  public final CircularProgressIndicator spinnerFour;

  /**
   * Parameter names follow the layout ids (one, pb_one, progress_text and so on) and are renamed
   * on assignment. The ImageView and indicator parameters alternate, so their order must match the
   * call in bind.
   */
  private LoadingIndicatorBinding(@NonNull LinearLayout rootView, @NonNull ImageView one,
      @NonNull CircularProgressIndicator pbOne, @NonNull ImageView two,
      @NonNull CircularProgressIndicator pbTwo, @NonNull ImageView three,
      @NonNull CircularProgressIndicator pbThree, @NonNull TextView progressText,
      @NonNull ImageView four, @NonNull CircularProgressIndicator pbFour) {
    this.rootView = rootView;
    this.iconOne = one;
    this.spinnerOne = pbOne;
    this.iconTwo = two;
    this.spinnerTwo = pbTwo;
    this.iconThree = three;
    this.spinnerThree = pbThree;
    this.messageText = progressText;
    this.iconFour = four;
    this.spinnerFour = pbFour;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, supplies layout params only. Attaching happens through addView when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.loading_indicator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingIndicatorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each image is checked just before its indicator: one, pb_one, two, pb_two, three,
      // pb_three, then progress_text, four and pb_four.
      id = R.id.one;
      ImageView one = ViewBindings.findChildViewById(rootView, id);
      if (one == null) {
        break missingId;
      }

      id = R.id.pb_one;
      CircularProgressIndicator pbOne = ViewBindings.findChildViewById(rootView, id);
      if (pbOne == null) {
        break missingId;
      }

      id = R.id.two;
      ImageView two = ViewBindings.findChildViewById(rootView, id);
      if (two == null) {
        break missingId;
      }

      id = R.id.pb_two;
      CircularProgressIndicator pbTwo = ViewBindings.findChildViewById(rootView, id);
      if (pbTwo == null) {
        break missingId;
      }

      id = R.id.three;
      ImageView three = ViewBindings.findChildViewById(rootView, id);
      if (three == null) {
        break missingId;
      }

      id = R.id.pb_three;
      CircularProgressIndicator pbThree = ViewBindings.findChildViewById(rootView, id);
      if (pbThree == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      // Example: if only four is absent, the first seven lookups pass and id becomes R.id.four.
      // The check then breaks out and the exception names four's resource name, so pb_four is
      // never looked up.
      id = R.id.four;
      ImageView four = ViewBindings.findChildViewById(rootView, id);
      if (four == null) {
        break missingId;
      }

      id = R.id.pb_four;
      CircularProgressIndicator pbFour = ViewBindings.findChildViewById(rootView, id);
      if (pbFour == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new LoadingIndicatorBinding((LinearLayout) rootView, one, pbOne, two, pbTwo, three,
          pbThree, progressText, four, pbFour);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
