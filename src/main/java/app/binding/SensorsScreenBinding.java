/*
 * Binds the sensors_screen layout, a FrameLayout root, into typed fields for four RelativeLayout
 * regions, a ListView, a title TextView, a FrameLayout container, a BodySensorsView and an
 * ImageButton. inflate inflates the layout and hands its root to bind. bind searches nine children
 * in one fixed order and throws a NullPointerException naming the first one not found, so none of
 * the public fields is ever null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;
import com.talrorex.mobile.views.BodySensorsView;

public final class SensorsScreenBinding {
  @NonNull
  public final RelativeLayout bottomLayout;

  @NonNull
  public final BodySensorsView bodySensorsView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final RelativeLayout leftLayout;

  /**
   * Filled from the id R.id.sensorsListView, not R.id.listView.
   */
  @NonNull
  public final ListView listView;

  @NonNull
  public final RelativeLayout rightLayout;

  @NonNull
  public final FrameLayout sensorsContainer;

  @NonNull
  private final FrameLayout rootView;

  /**
   * Filled from R.id.sensorsTitleText.
   */
  @NonNull
  public final TextView titleText;

  @NonNull
  public final RelativeLayout topLayout;

  /**
   * Constructor parameters follow bind's lookup order, not the order the fields are declared, so
   * their positions must match the call at the end of bind.
   */
  private SensorsScreenBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout topLayout,
      @NonNull ListView listView, @NonNull RelativeLayout leftLayout,
      @NonNull RelativeLayout rightLayout, @NonNull TextView titleText,
      @NonNull FrameLayout sensorsContainer, @NonNull BodySensorsView bodySensorsView,
      @NonNull RelativeLayout bottomLayout, @NonNull ImageButton closeButton) {
    this.rootView = rootView;
    this.topLayout = topLayout;
    this.listView = listView;
    this.leftLayout = leftLayout;
    this.rightLayout = rightLayout;
    this.titleText = titleText;
    this.sensorsContainer = sensorsContainer;
    this.bodySensorsView = bodySensorsView;
    this.bottomLayout = bottomLayout;
    this.closeButton = closeButton;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SensorsScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the new root for bind. When attachToParent is
    // true the root is added to parent by hand, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.sensors_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SensorsScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.topLayout;
      RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.sensorsListView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.leftLayout;
      RelativeLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftLayout == null) {
        break missingId;
      }

      id = R.id.rightLayout;
      RelativeLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      id = R.id.sensorsTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.sensorsContainer;
      FrameLayout sensorsContainer = ViewBindings.findChildViewById(rootView, id);
      if (sensorsContainer == null) {
        break missingId;
      }

      id = R.id.bodySensorsView;
      // findChildViewById is generic, so its result is cast to BodySensorsView on assignment. A
      // view with this id but of another class raises ClassCastException here rather than the
      // missing-view exception.
      BodySensorsView bodySensorsView = ViewBindings.findChildViewById(rootView, id);
      if (bodySensorsView == null) {
        break missingId;
      }

      id = R.id.bottomLayout;
      RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      return new SensorsScreenBinding((FrameLayout) rootView, topLayout, listView, leftLayout,
          rightLayout, titleText, sensorsContainer, bodySensorsView, bottomLayout, closeButton);
    }
    // getResourceName turns the stored int id back into its resource name for the message; for
    // example, a layout lacking only the close button yields package:id/closeButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
