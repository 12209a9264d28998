/*
 * Collects eight views from an existing LinearLayout tree into final fields, so tab-switching code
 * can reach them without lookups of its own. bind resolves the ids one by one in field order and
 * throws for the first id that is absent. Only when all eight are found does it run the private
 * constructor. The plain and active buttons for head and body are held side by side, while the two
 * highlights are typed as plain View.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds the head/body and list/illustration tabs of the sensor panel, each with its active
 * form and highlight. It is bound from SensorPanelBinding for sensor_status_panel and has no inflate
 * method.
 */
public final class SensorTabsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button headButton;

  /**
   * Kept as a separate Button next to headButton, so the layout must contain both ids for bind to
   * succeed.
   */
  @NonNull
  public final Button headButtonActive;

  /**
   * Typed View, so any view class carrying head_tab_highlight passes the lookup without a cast
   * failure; only its absence stops bind.
   */
  @NonNull
  public final View headTabHighlight;

  @NonNull
  public final Button bodyButton;

  @NonNull
  public final Button bodyButtonActive;

  @NonNull
  public final View bodyTabHighlight;

  @NonNull
  public final Button listButton;

  @NonNull
  public final Button illustrationButton;

  private SensorTabsBinding(@NonNull LinearLayout rootView, @NonNull Button headButton,
      @NonNull Button headButtonActive, @NonNull View headTabHighlight, @NonNull Button bodyButton,
      @NonNull Button bodyButtonActive, @NonNull View bodyTabHighlight, @NonNull Button listButton,
      @NonNull Button illustrationButton) {
    this.rootView = rootView;
    this.headButton = headButton;
    this.headButtonActive = headButtonActive;
    this.headTabHighlight = headTabHighlight;
    this.bodyButton = bodyButton;
    this.bodyButtonActive = bodyButtonActive;
    this.bodyTabHighlight = bodyTabHighlight;
    this.listButton = listButton;
    this.illustrationButton = illustrationButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A view found for a Button field that is not a Button fails with ClassCastException, and a
   * missing id fails with NullPointerException naming that id; neither case yields a binding.
   */
  @NonNull
  public static SensorTabsBinding bind(@NonNull View rootView) {
    int id;
    // The exception names the first missing id, as package:id/name.
    missingId: {
      // Head ids are checked before body ids, so when head_button and body_button are both
      // missing, the error names head_button.
      id = R.id.head_button;
      Button headButton = ViewBindings.findChildViewById(rootView, id);
      if (headButton == null) {
        break missingId;
      }

      id = R.id.head_button_active;
      Button headButtonActive = ViewBindings.findChildViewById(rootView, id);
      if (headButtonActive == null) {
        break missingId;
      }

      id = R.id.head_tab_highlight;
      View headTabHighlight = ViewBindings.findChildViewById(rootView, id);
      if (headTabHighlight == null) {
        break missingId;
      }

      id = R.id.body_button;
      Button bodyButton = ViewBindings.findChildViewById(rootView, id);
      if (bodyButton == null) {
        break missingId;
      }

      id = R.id.body_button_active;
      Button bodyButtonActive = ViewBindings.findChildViewById(rootView, id);
      if (bodyButtonActive == null) {
        break missingId;
      }

      id = R.id.body_tab_highlight;
      View bodyTabHighlight = ViewBindings.findChildViewById(rootView, id);
      if (bodyTabHighlight == null) {
        break missingId;
      }

      id = R.id.list_button;
      Button listButton = ViewBindings.findChildViewById(rootView, id);
      if (listButton == null) {
        break missingId;
      }

      id = R.id.illustration_button;
      Button illustrationButton = ViewBindings.findChildViewById(rootView, id);
      if (illustrationButton == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new SensorTabsBinding((LinearLayout) rootView, headButton, headButtonActive,
          headTabHighlight, bodyButton, bodyButtonActive, bodyTabHighlight, listButton,
          illustrationButton);
    }
    // id is the last one assigned before the break, for example R.id.list_button when every
    // earlier view was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
