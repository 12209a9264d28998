/*
 * Both inflate overloads lead into bind, which finds the one required edit text child or throws
 * naming its id. The result wraps the LinearLayout root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds a LinearLayout holding one AppCompatEditText, exposed as editText and looked up under
 * R.id.dialogPadding.
 */
public final class EditTextBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText editText;

  /**
   * The parameter named dialogPadding is stored in the public field editText; the two names refer
   * to the same view.
   */
  private EditTextBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText dialogPadding) {
    this.rootView = rootView;
    this.editText = dialogPadding;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so it only supplies layout params and
    // attaching is done below. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.edit_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dialogPadding;
      AppCompatEditText dialogPadding = ViewBindings.findChildViewById(rootView, id);
      if (dialogPadding == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new EditTextBinding((LinearLayout) rootView, dialogPadding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
