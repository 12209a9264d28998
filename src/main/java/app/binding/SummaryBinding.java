/*
 * Binds the summary layout, a RelativeLayout root, to four TextViews, a LinearLayout and a
 * RecyclerView. inflate builds the tree and always returns bind's result. bind checks the six
 * children in a fixed order and throws a NullPointerException naming the first id it cannot find,
 * so every field is non-null in a binding it returns.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class SummaryBinding {
  @NonNull
  public final TextView dateText;

  /**
   * Holds the LinearLayout found under R.id.detailsLayout.
   */
  @NonNull
  public final LinearLayout connectdeviceScannningsection;

  /**
   * Holds the TextView found under R.id.nameText, the first child bind looks up.
   */
  @NonNull
  public final TextView connectdeviceNoDevicesFound;

  /**
   * Filled from R.id.summaryRecyclerView.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView unitText;

  @NonNull
  public final TextView valueText;

  private SummaryBinding(@NonNull RelativeLayout rootView, @NonNull TextView nameText,
      @NonNull TextView valueText, @NonNull TextView unitText, @NonNull TextView dateText,
      @NonNull LinearLayout detailsLayout, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.connectdeviceNoDevicesFound = nameText;
    this.valueText = valueText;
    this.unitText = unitText;
    this.dateText = dateText;
    this.connectdeviceScannningsection = detailsLayout;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps inflate returning the summary root, which bind expects; passing
    // true would return parent. Attaching is done below and needs parent to be non-null.
    View root = inflater.inflate(R.layout.summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SummaryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each search, so a break leaves the id that failed. For example, if
      // nameText and valueText exist but unitText does not, the message ends in the resource name
      // of R.id.unitText.
      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.unitText;
      TextView unitText = ViewBindings.findChildViewById(rootView, id);
      if (unitText == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.detailsLayout;
      LinearLayout detailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailsLayout == null) {
        break missingId;
      }

      id = R.id.summaryRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new SummaryBinding((RelativeLayout) rootView, nameText, valueText, unitText, dateText,
          detailsLayout, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
