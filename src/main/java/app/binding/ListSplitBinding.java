/*
 * Turns an inflated or existing FrameLayout root into a binding with a header LinearLayout, a
 * ListView and a RelativeLayout. bind checks each child in that order and throws a
 * NullPointerException naming the first absent id. inflate inflates the layout, adds it to parent
 * if asked, then delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds the list_split layout. Its ids carry a split prefix, while the fields use the plain names
 * headerLayout, list and progress.
 */
public final class ListSplitBinding {
  @NonNull
  public final RelativeLayout progress;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final ListView list;

  @NonNull
  private final FrameLayout rootView;

  private ListSplitBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout headerLayout,
      @NonNull ListView listView, @NonNull RelativeLayout footerLayout) {
    this.rootView = rootView;
    this.headerLayout = headerLayout;
    this.list = listView;
    // progress is typed RelativeLayout and holds the view found under R.id.splitFooterLayout.
    this.progress = footerLayout;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListSplitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the inflated root rather than parent, and bind
    // must receive that root. Attaching is then done by addView when requested.
    View root = inflater.inflate(R.layout.list_split, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListSplitBinding bind(@NonNull View rootView) {
    int id;
    // The header is searched first, so a layout missing both the header and the list reports only
    // splitHeaderLayout.
    missingId: {
      id = R.id.splitHeaderLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.splitListView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.splitFooterLayout;
      RelativeLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      return new ListSplitBinding((FrameLayout) rootView, headerLayout, listView, footerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
