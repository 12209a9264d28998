/*
 * Wraps a layout tree that has already been inflated and has a LinearLayout at its root. bind
 * looks up fourteen child views by id, in a fixed order, and stores them in final fields for
 * callers to read. It stops at the first id whose lookup returns null and throws with that id's
 * resource name. Only when all fourteen are found does it reach the private constructor. Since
 * there is no inflate, the caller creates and attaches the tree, and the binding only holds
 * references to views inside it.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds the sensor table and its legends: the gauge labels, the unipolar and bipolar
 * impedance ranges and the head and body legend containers. It is bound from SensorPanelBinding for
 * sensor_status_band and has no inflate method.
 */
public final class EegControlsBinding {
  /**
   * Returned unchanged by getRoot; the cast in bind makes sure it is a LinearLayout, so callers
   * need no cast of their own.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed TableLayout: if the view carrying grid_table is of another class, the generic lookup in
   * bind fails with ClassCastException at the assignment rather than returning null.
   */
  @NonNull
  public final TableLayout gridTable;

  @NonNull
  public final LinearLayout headLegendContainer;

  @NonNull
  public final TextView impedanceUnipolarGreen;

  @NonNull
  public final TextView impedanceUnipolarYellow;

  @NonNull
  public final TextView impedanceUnipolarRed;

  @NonNull
  public final LinearLayout manLegendContainer;

  @NonNull
  public final TextView label0To74;

  @NonNull
  public final TextView label75To100;

  @NonNull
  public final TextView unipolarGreenText;

  @NonNull
  public final TextView unipolarYellowText;

  @NonNull
  public final TextView unipolarRedText;

  @NonNull
  public final TextView bipolarGreenText;

  @NonNull
  public final TextView bipolarYellowText;

  @NonNull
  public final TextView bipolarRedText;

  /**
   * Private, so an instance can only come from bind, which has already checked every view for
   * null; the constructor itself checks nothing.
   */
  private EegControlsBinding(@NonNull LinearLayout rootView, @NonNull TableLayout gridTable,
      @NonNull LinearLayout headLegendContainer, @NonNull TextView impedanceUnipolarGreen,
      @NonNull TextView impedanceUnipolarYellow, @NonNull TextView impedanceUnipolarRed,
      @NonNull LinearLayout manLegendContainer, @NonNull TextView label0To74,
      @NonNull TextView label75To100, @NonNull TextView unipolarGreenText,
      @NonNull TextView unipolarYellowText, @NonNull TextView unipolarRedText,
      @NonNull TextView bipolarGreenText, @NonNull TextView bipolarYellowText,
      @NonNull TextView bipolarRedText) {
    this.rootView = rootView;
    this.gridTable = gridTable;
    this.headLegendContainer = headLegendContainer;
    this.impedanceUnipolarGreen = impedanceUnipolarGreen;
    this.impedanceUnipolarYellow = impedanceUnipolarYellow;
    this.impedanceUnipolarRed = impedanceUnipolarRed;
    this.manLegendContainer = manLegendContainer;
    this.label0To74 = label0To74;
    this.label75To100 = label75To100;
    this.unipolarGreenText = unipolarGreenText;
    this.unipolarYellowText = unipolarYellowText;
    this.unipolarRedText = unipolarRedText;
    this.bipolarGreenText = bipolarGreenText;
    this.bipolarYellowText = bipolarYellowText;
    this.bipolarRedText = bipolarRedText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The lookups search the root's children and their descendants, not the root itself. If rootView
   * is not a ViewGroup, every lookup returns null and the first id, grid_table, is the one
   * reported.
   */
  @NonNull
  public static EegControlsBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id of the
    // lookup that failed for the error message.
    int id;
    // The exception names the first missing id, as package:id/name.
    missingId: {
      // The order of these lookups decides which id is reported. With grid_table present and
      // head_legend_container absent, id stays at R.id.head_legend_container and the later ids are
      // never checked.
      id = R.id.grid_table;
      TableLayout gridTable = ViewBindings.findChildViewById(rootView, id);
      if (gridTable == null) {
        break missingId;
      }

      id = R.id.head_legend_container;
      LinearLayout headLegendContainer = ViewBindings.findChildViewById(rootView, id);
      if (headLegendContainer == null) {
        break missingId;
      }

      id = R.id.impedance_unipolar_green;
      TextView impedanceUnipolarGreen = ViewBindings.findChildViewById(rootView, id);
      if (impedanceUnipolarGreen == null) {
        break missingId;
      }

      id = R.id.impedance_unipolar_yellow;
      TextView impedanceUnipolarYellow = ViewBindings.findChildViewById(rootView, id);
      if (impedanceUnipolarYellow == null) {
        break missingId;
      }

      id = R.id.impedance_unipolar_red;
      TextView impedanceUnipolarRed = ViewBindings.findChildViewById(rootView, id);
      if (impedanceUnipolarRed == null) {
        break missingId;
      }

      id = R.id.man_legend_container;
      LinearLayout manLegendContainer = ViewBindings.findChildViewById(rootView, id);
      if (manLegendContainer == null) {
        break missingId;
      }

      // Fetched like the others; bind sets no text on these two labels, so what they show comes
      // from the layout or from callers.
      id = R.id.label_0_to_74;
      TextView label0To74 = ViewBindings.findChildViewById(rootView, id);
      if (label0To74 == null) {
        break missingId;
      }

      id = R.id.label_75_to_100;
      TextView label75To100 = ViewBindings.findChildViewById(rootView, id);
      if (label75To100 == null) {
        break missingId;
      }

      id = R.id.unipolar_green_text;
      TextView unipolarGreenText = ViewBindings.findChildViewById(rootView, id);
      if (unipolarGreenText == null) {
        break missingId;
      }

      id = R.id.unipolar_yellow_text;
      TextView unipolarYellowText = ViewBindings.findChildViewById(rootView, id);
      if (unipolarYellowText == null) {
        break missingId;
      }

      id = R.id.unipolar_red_text;
      TextView unipolarRedText = ViewBindings.findChildViewById(rootView, id);
      if (unipolarRedText == null) {
        break missingId;
      }

      id = R.id.bipolar_green_text;
      TextView bipolarGreenText = ViewBindings.findChildViewById(rootView, id);
      if (bipolarGreenText == null) {
        break missingId;
      }

      id = R.id.bipolar_yellow_text;
      TextView bipolarYellowText = ViewBindings.findChildViewById(rootView, id);
      if (bipolarYellowText == null) {
        break missingId;
      }

      // This is the last lookup: once it passes, all fourteen views are non-null and the block
      // returns, so the code after the block runs only when a break was taken.
      id = R.id.bipolar_red_text;
      TextView bipolarRedText = ViewBindings.findChildViewById(rootView, id);
      if (bipolarRedText == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new EegControlsBinding((LinearLayout) rootView, gridTable, headLegendContainer,
          impedanceUnipolarGreen, impedanceUnipolarYellow, impedanceUnipolarRed, manLegendContainer,
          label0To74, label75To100, unipolarGreenText, unipolarYellowText, unipolarRedText,
          bipolarGreenText, bipolarYellowText, bipolarRedText);
    }
    // Reached only through a break, with id still set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
