/*
 * Gives the device_settings screen typed access to its list and progress bar. inflate inflates the
 * layout and passes it to bind, which looks up both views below the root by ID and casts the root
 * to FrameLayout. Any other root type throws ClassCastException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds the device settings screen: a list over a progress bar.
 */
public final class DeviceSettingsBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar progressBar;

  private DeviceSettingsBinding(@NonNull FrameLayout rootView, @NonNull ListView listView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.listView = listView;
    this.progressBar = progressBar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but the view is only added to it when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.device_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The list is looked up before the progress bar, so if both are absent the error names
      // list_view.
      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new DeviceSettingsBinding((FrameLayout) rootView, listView, progressBar);
    }
    // getResourceName turns the ID left in id into its full resource name, for example one ending
    // in id/progress_bar when only the progress bar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
