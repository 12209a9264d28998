/*
 * Binds the form_detail layout, a RelativeLayout root, into typed fields for four rows, their
 * labels, three text inputs, a spinner and a button. The first three rows each have a matching
 * label field and input field; the fourth has only a label field. inflate inflates the layout and
 * hands the root to bind. bind checks thirteen children in a fixed order and throws on the first
 * one it cannot find, so every field of a binding it returns is non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class FormDetailBinding {
  public final Button button;

  public final AppCompatEditText firstInput;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final RelativeLayout firstRow;

  @NonNull
  public final TextView fourthLabel;

  @NonNull
  public final RelativeLayout fourthRow;

  public final AppCompatEditText secondInput;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final RelativeLayout secondRow;

  @NonNull
  public final Spinner spinner;

  public final AppCompatEditText thirdInput;

  @NonNull
  public final TextView thirdLabel;

  @NonNull
  public final RelativeLayout thirdRow;

  @NonNull
  private final RelativeLayout rootView;

  /**
   * Parameters after the root come in alphabetical field order, not in the order bind looks them
   * up. A new child must therefore be added both here and in the constructor call at the end of
   * bind, at matching positions.
   */
  private FormDetailBinding(@NonNull RelativeLayout rootView, @NonNull Button button,
      @NonNull AppCompatEditText firstInput, @NonNull TextView firstLabel,
      @NonNull RelativeLayout firstRow, @NonNull TextView fourthLabel,
      @NonNull RelativeLayout fourthRow, @NonNull AppCompatEditText secondInput,
      @NonNull TextView secondLabel, @NonNull RelativeLayout secondRow, @NonNull Spinner spinner,
      @NonNull AppCompatEditText thirdInput, @NonNull TextView thirdLabel,
      @NonNull RelativeLayout thirdRow) {
    this.rootView = rootView;
    this.button = button;
    this.firstInput = firstInput;
    this.firstLabel = firstLabel;
    this.firstRow = firstRow;
    this.fourthLabel = fourthLabel;
    this.fourthRow = fourthRow;
    this.secondInput = secondInput;
    this.secondLabel = secondLabel;
    this.secondRow = secondRow;
    this.spinner = spinner;
    this.thirdInput = thirdInput;
    this.thirdLabel = thirdLabel;
    this.thirdRow = thirdRow;
  }

  @NonNull
  public RelativeLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static FormDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root is returned detached and without layout
    // parameters derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the form's own root, which bind
    // needs; passing true would return parent instead.
    View root = inflater.inflate(R.layout.form_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormDetailBinding bind(@NonNull View rootView) {
    int id;
    // On any break, id still holds the id just searched. For example, if firstRow and firstInput
    // are found but firstLabel is not, id equals R.id.firstLabel and the message reads "Missing
    // required view with ID: " followed by that id's resource name in package:id/firstLabel form.
    missingId: {
      id = R.id.firstRow;
      RelativeLayout firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.firstInput;
      AppCompatEditText firstInput = ViewBindings.findChildViewById(rootView, id);
      if (firstInput == null) {
        break missingId;
      }

      id = R.id.firstLabel;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.secondRow;
      RelativeLayout secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.secondInput;
      AppCompatEditText secondInput = ViewBindings.findChildViewById(rootView, id);
      if (secondInput == null) {
        break missingId;
      }

      id = R.id.secondLabel;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.thirdRow;
      RelativeLayout thirdRow = ViewBindings.findChildViewById(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }

      id = R.id.thirdInput;
      AppCompatEditText thirdInput = ViewBindings.findChildViewById(rootView, id);
      if (thirdInput == null) {
        break missingId;
      }

      id = R.id.thirdLabel;
      TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      id = R.id.fourthRow;
      RelativeLayout fourthRow = ViewBindings.findChildViewById(rootView, id);
      if (fourthRow == null) {
        break missingId;
      }

      id = R.id.fourthLabel;
      TextView fourthLabel = ViewBindings.findChildViewById(rootView, id);
      if (fourthLabel == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // The cast requires the root view itself to be a RelativeLayout; any other root type raises
      // ClassCastException even when every child was found.
      return new FormDetailBinding((RelativeLayout) rootView, button, firstInput, firstLabel,
          firstRow, fourthLabel, fourthRow, secondInput, secondLabel, secondRow, spinner, thirdInput,
          thirdLabel, thirdRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
