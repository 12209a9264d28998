/*
 * Builds the session screen's binding, either by inflating its layout or from a tree the caller
 * supplies, and nests a SessionTabsBinding for the tab strip. inflate always ends in bind. bind
 * checks the toolbar, the tab strip, the pager and the progress bar in that order and throws on
 * the first one absent. The tab strip is bound as soon as its view is found, before the pager is
 * looked up, so a fault inside the strip is reported ahead of a missing pager.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.talrorex.mobile.R;

/**
 * Binds the session screen: toolbar, top tabs, the page pager and the waiting indicator shown
 * over them.
 */
public final class SessionBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar a1sessionToolbar;

  /**
   * Holds a whole nested binding rather than a single view; the per-tab views are reached through
   * its own fields.
   */
  @NonNull
  public final SessionTabsBinding a1sessionTabs;

  @NonNull
  public final ViewPager2 a1sessionPager;

  @NonNull
  public final ProgressBar a1sessionWaiting;

  private SessionBinding(@NonNull FrameLayout rootView, @NonNull Toolbar a1sessionToolbar,
      @NonNull SessionTabsBinding a1sessionTabs, @NonNull ViewPager2 a1sessionPager,
      @NonNull ProgressBar a1sessionWaiting) {
    this.rootView = rootView;
    this.a1sessionToolbar = a1sessionToolbar;
    this.a1sessionTabs = a1sessionTabs;
    this.a1sessionPager = a1sessionPager;
    this.a1sessionWaiting = a1sessionWaiting;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_ attributes are not turned into layout params,
    // and the root comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so parent only supplies layout params. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.session, parent, false);
    // bind runs on root whether or not it was attached, since its lookups search only below root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SessionBinding bind(@NonNull View rootView) {
    int id;
    // The exception names the first missing id, as package:id/name.
    missingId: {
      id = R.id.a1session_toolbar;
      Toolbar a1sessionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionToolbar == null) {
        break missingId;
      }

      id = R.id.a1session_tabs;
      View a1sessionTabsView = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabsView == null) {
        break missingId;
      }
      // Any failure inside SessionTabsBinding.bind, whether a missing tab id or a strip root that
      // is not a LinearLayout, leaves this method unchanged; the outer id variable plays no part
      // in it.
      SessionTabsBinding a1sessionTabs = SessionTabsBinding.bind(a1sessionTabsView);

      id = R.id.a1session_pager;
      ViewPager2 a1sessionPager = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionPager == null) {
        break missingId;
      }

      id = R.id.a1session_waiting;
      ProgressBar a1sessionWaiting = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionWaiting == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a FrameLayout.
      return new SessionBinding((FrameLayout) rootView, a1sessionToolbar, a1sessionTabs,
          a1sessionPager, a1sessionWaiting);
    }
    // Only lookups made directly by this method reach here; the nested tabs binding throws its own
    // error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
