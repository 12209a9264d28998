/*
 * Holds typed references to the views of a control panel under a LinearLayout root: twelve image
 * buttons, each with a text label, plus six RelativeLayout rows and six dividers. The static bind
 * method is the only way to get an instance. It looks up all thirty-six children of an existing
 * view tree by resource id, in a fixed order. It either hands them all to the private constructor
 * or throws on the first one that is absent. Afterwards the public final fields and getRoot give
 * direct access to those same views with no further lookups.
 */
package app.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * The class is final and its constructor private, so every instance comes from bind and every
 * child field has passed bind's null check.
 */
public final class ControlPanelBinding {
  /**
   * Kept private and typed LinearLayout; getRoot hands out this same object, the one that was
   * passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Button and label fields come in groups: two buttons, then their two labels (button1, button2,
   * button2Label, button1Label, then button3, button4, button3Label, button4Label, and so on). The
   * constructor takes them and bind looks them up in this same order.
   */
  @NonNull
  public final ImageButton button1;

  @NonNull
  public final ImageButton button2;

  @NonNull
  public final TextView button2Label;

  @NonNull
  public final TextView button1Label;

  @NonNull
  public final ImageButton button3;

  @NonNull
  public final ImageButton button4;

  @NonNull
  public final TextView button3Label;

  @NonNull
  public final TextView button4Label;

  @NonNull
  public final ImageButton button5;

  @NonNull
  public final ImageButton button6;

  @NonNull
  public final TextView button5Label;

  @NonNull
  public final TextView button6Label;

  @NonNull
  public final ImageButton button7;

  @NonNull
  public final ImageButton button8;

  @NonNull
  public final TextView button7Label;

  @NonNull
  public final TextView button8Label;

  @NonNull
  public final ImageButton button9;

  @NonNull
  public final ImageButton button10;

  @NonNull
  public final TextView button9Label;

  @NonNull
  public final TextView button10Label;

  @NonNull
  public final ImageButton button11;

  @NonNull
  public final ImageButton button12;

  @NonNull
  public final TextView button11Label;

  @NonNull
  public final TextView button12Label;

  /**
   * All six row containers must resolve to RelativeLayouts before bind returns a binding.
   */
  @NonNull
  public final RelativeLayout layoutRow1;

  @NonNull
  public final RelativeLayout layoutRow2;

  @NonNull
  public final RelativeLayout layoutRow3;

  @NonNull
  public final RelativeLayout layoutRow4;

  @NonNull
  public final RelativeLayout layoutRow5;

  @NonNull
  public final RelativeLayout layoutRow6;

  /**
   * Dividers are typed as plain View, so any view class found under those ids is accepted.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final View divider5;

  @NonNull
  public final View divider6;

  /**
   * Parameters are positional and many share a type, so the argument list in bind must keep
   * exactly this order. Swapping two ImageButton or two TextView arguments would still compile but
   * would wire a field to the wrong view.
   */
  private ControlPanelBinding(@NonNull LinearLayout rootView, @NonNull ImageButton button1,
      @NonNull ImageButton button2, @NonNull TextView button2Label,
      @NonNull TextView button1Label, @NonNull ImageButton button3,
      @NonNull ImageButton button4, @NonNull TextView button3Label,
      @NonNull TextView button4Label, @NonNull ImageButton button5,
      @NonNull ImageButton button6, @NonNull TextView button5Label,
      @NonNull TextView button6Label, @NonNull ImageButton button7,
      @NonNull ImageButton button8, @NonNull TextView button7Label,
      @NonNull TextView button8Label, @NonNull ImageButton button9,
      @NonNull ImageButton button10, @NonNull TextView button9Label,
      @NonNull TextView button10Label, @NonNull ImageButton button11,
      @NonNull ImageButton button12, @NonNull TextView button11Label,
      @NonNull TextView button12Label, @NonNull RelativeLayout layoutRow1,
      @NonNull RelativeLayout layoutRow2, @NonNull RelativeLayout layoutRow3,
      @NonNull RelativeLayout layoutRow4, @NonNull RelativeLayout layoutRow5,
      @NonNull RelativeLayout layoutRow6, @NonNull View divider1, @NonNull View divider2,
      @NonNull View divider3, @NonNull View divider4, @NonNull View divider5,
      @NonNull View divider6) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button2Label = button2Label;
    this.button1Label = button1Label;
    this.button3 = button3;
    this.button4 = button4;
    this.button3Label = button3Label;
    this.button4Label = button4Label;
    this.button5 = button5;
    this.button6 = button6;
    this.button5Label = button5Label;
    this.button6Label = button6Label;
    this.button7 = button7;
    this.button8 = button8;
    this.button7Label = button7Label;
    this.button8Label = button8Label;
    this.button9 = button9;
    this.button10 = button10;
    this.button9Label = button9Label;
    this.button10Label = button10Label;
    this.button11 = button11;
    this.button12 = button12;
    this.button11Label = button11Label;
    this.button12Label = button12Label;
    this.layoutRow1 = layoutRow1;
    this.layoutRow2 = layoutRow2;
    this.layoutRow3 = layoutRow3;
    this.layoutRow4 = layoutRow4;
    this.layoutRow5 = layoutRow5;
    this.layoutRow6 = layoutRow6;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.divider5 = divider5;
    this.divider6 = divider6;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Only bind is offered here, so callers pass a view tree they have already inflated, with a
   * LinearLayout root. ViewBindings.findChildViewById searches below rootView and yields null when
   * no view carries the id. A view of the wrong class under an id instead fails with
   * ClassCastException at the typed assignment.
   */
  @NonNull
  public static ControlPanelBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it is still in scope after a break, and there it holds
    // the id of the lookup that failed.
    int id;
    // Any break missingId skips the return and falls through to the throw below. Only a run in
    // which all thirty-six lookups succeed reaches the constructor call.
    missingId: {
      // Lookups follow the constructor's parameter order, starting with button_1. The first null
      // stops the scan, so later views are never looked up.
      id = R.id.button_1;
      ImageButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button_2;
      ImageButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      // The label for button 2 is looked up before the label for button 1, so if both are absent
      // the error names button_2_label.
      id = R.id.button_2_label;
      TextView button2Label = ViewBindings.findChildViewById(rootView, id);
      if (button2Label == null) {
        break missingId;
      }

      id = R.id.button_1_label;
      TextView button1Label = ViewBindings.findChildViewById(rootView, id);
      if (button1Label == null) {
        break missingId;
      }

      // Buttons 3 and 4 and their labels repeat the pattern of the first group, as do the later
      // groups up to button 12.
      id = R.id.button_3;
      ImageButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button_4;
      ImageButton button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.button_3_label;
      TextView button3Label = ViewBindings.findChildViewById(rootView, id);
      if (button3Label == null) {
        break missingId;
      }

      id = R.id.button_4_label;
      TextView button4Label = ViewBindings.findChildViewById(rootView, id);
      if (button4Label == null) {
        break missingId;
      }

      id = R.id.button_5;
      ImageButton button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = R.id.button_6;
      ImageButton button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = R.id.button_5_label;
      TextView button5Label = ViewBindings.findChildViewById(rootView, id);
      if (button5Label == null) {
        break missingId;
      }

      id = R.id.button_6_label;
      TextView button6Label = ViewBindings.findChildViewById(rootView, id);
      if (button6Label == null) {
        break missingId;
      }

      id = R.id.button_7;
      ImageButton button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = R.id.button_8;
      ImageButton button8 = ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = R.id.button_7_label;
      TextView button7Label = ViewBindings.findChildViewById(rootView, id);
      if (button7Label == null) {
        break missingId;
      }

      id = R.id.button_8_label;
      TextView button8Label = ViewBindings.findChildViewById(rootView, id);
      if (button8Label == null) {
        break missingId;
      }

      // Example: if only button_9 is missing, the sixteen lookups for buttons 1 to 8 and their
      // labels succeed. Then id is set to R.id.button_9, the null check breaks out, and the
      // exception message ends with the resource name of button_9.
      id = R.id.button_9;
      ImageButton button9 = ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      id = R.id.button_10;
      ImageButton button10 = ViewBindings.findChildViewById(rootView, id);
      if (button10 == null) {
        break missingId;
      }

      id = R.id.button_9_label;
      TextView button9Label = ViewBindings.findChildViewById(rootView, id);
      if (button9Label == null) {
        break missingId;
      }

      id = R.id.button_10_label;
      TextView button10Label = ViewBindings.findChildViewById(rootView, id);
      if (button10Label == null) {
        break missingId;
      }

      id = R.id.button_11;
      ImageButton button11 = ViewBindings.findChildViewById(rootView, id);
      if (button11 == null) {
        break missingId;
      }

      id = R.id.button_12;
      ImageButton button12 = ViewBindings.findChildViewById(rootView, id);
      if (button12 == null) {
        break missingId;
      }

      id = R.id.button_11_label;
      TextView button11Label = ViewBindings.findChildViewById(rootView, id);
      if (button11Label == null) {
        break missingId;
      }

      // Once this lookup passes, all twenty-four buttons and labels are known to be present.
      id = R.id.button_12_label;
      TextView button12Label = ViewBindings.findChildViewById(rootView, id);
      if (button12Label == null) {
        break missingId;
      }

      // Rows are checked only after every button and label, so a layout missing both a label and a
      // row reports the label.
      id = R.id.layout_row_1;
      RelativeLayout layoutRow1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow1 == null) {
        break missingId;
      }

      id = R.id.layout_row_2;
      RelativeLayout layoutRow2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow2 == null) {
        break missingId;
      }

      id = R.id.layout_row_3;
      RelativeLayout layoutRow3 = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow3 == null) {
        break missingId;
      }

      id = R.id.layout_row_4;
      RelativeLayout layoutRow4 = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow4 == null) {
        break missingId;
      }

      id = R.id.layout_row_5;
      RelativeLayout layoutRow5 = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow5 == null) {
        break missingId;
      }

      id = R.id.layout_row_6;
      RelativeLayout layoutRow6 = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow6 == null) {
        break missingId;
      }

      // Dividers come last; a missing divider is reported only when every button, label and row
      // was found.
      id = R.id.divider_1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider_2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider_3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider_4;
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.divider_5;
      View divider5 = ViewBindings.findChildViewById(rootView, id);
      if (divider5 == null) {
        break missingId;
      }

      id = R.id.divider_6;
      View divider6 = ViewBindings.findChildViewById(rootView, id);
      if (divider6 == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root class throws
      // ClassCastException here, after all child lookups have passed.
      return new ControlPanelBinding((LinearLayout) rootView, button1, button2, button2Label,
          button1Label, button3, button4, button3Label, button4Label, button5, button6,
          button5Label, button6Label, button7, button8, button7Label, button8Label, button9,
          button10, button9Label, button10Label, button11, button12, button11Label, button12Label,
          layoutRow1, layoutRow2, layoutRow3, layoutRow4, layoutRow5, layoutRow6, divider1, divider2,
          divider3, divider4, divider5, divider6);
    }
    // Reached only through a break, so id is the first missing view's id. getResourceName turns it
    // into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException rather than a null return, so callers
    // never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
