/*
 * Wraps the item_card layout, a RelativeLayout root with eight required children: an image button,
 * an icon image, two FrameLayouts and four text views. The only inflate overload takes a parent
 * and an attach flag, inflates item_card and hands the root to bind. bind checks each child in
 * order and throws naming the first absent id. Callers can also call bind directly on a view they
 * inflated elsewhere.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class ItemCardBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Field names differ from the layout ids: actionButton is card_button, iconImage is card_icon,
   * and labelOne to labelFour are item_one_text_view to item_four_text_view.
   */
  @NonNull
  public final ImageButton actionButton;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final FrameLayout itemOne;

  @NonNull
  public final FrameLayout itemTwo;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final TextView labelFour;

  /**
   * Parameters keep the layout id names and are renamed on assignment below. The four TextView
   * parameters share a type, so their order must match the call in bind.
   */
  private ItemCardBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton cardButton,
      @NonNull ImageView cardIcon, @NonNull FrameLayout itemOne, @NonNull FrameLayout itemTwo,
      @NonNull TextView itemOneTextView, @NonNull TextView itemTwoTextView,
      @NonNull TextView itemThreeTextView, @NonNull TextView itemFourTextView) {
    this.rootView = rootView;
    this.actionButton = cardButton;
    this.iconImage = cardIcon;
    this.itemOne = itemOne;
    this.itemTwo = itemTwo;
    this.labelOne = itemOneTextView;
    this.labelTwo = itemTwoTextView;
    this.labelThree = itemThreeTextView;
    this.labelFour = itemFourTextView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and attaching explicitly leaves the choice with the
    // caller; with attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.item_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.card_button;
      ImageButton cardButton = ViewBindings.findChildViewById(rootView, id);
      if (cardButton == null) {
        break missingId;
      }

      id = R.id.card_icon;
      ImageView cardIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardIcon == null) {
        break missingId;
      }

      // Both FrameLayouts are checked before any of the four text views, so a missing frame is
      // reported ahead of a missing label.
      id = R.id.item_one;
      FrameLayout itemOne = ViewBindings.findChildViewById(rootView, id);
      if (itemOne == null) {
        break missingId;
      }

      id = R.id.item_two;
      FrameLayout itemTwo = ViewBindings.findChildViewById(rootView, id);
      if (itemTwo == null) {
        break missingId;
      }

      id = R.id.item_one_text_view;
      TextView itemOneTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemOneTextView == null) {
        break missingId;
      }

      id = R.id.item_two_text_view;
      TextView itemTwoTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTwoTextView == null) {
        break missingId;
      }

      id = R.id.item_three_text_view;
      TextView itemThreeTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemThreeTextView == null) {
        break missingId;
      }

      id = R.id.item_four_text_view;
      TextView itemFourTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemFourTextView == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; a root that is not a RelativeLayout throws
      // ClassCastException here.
      return new ItemCardBinding((RelativeLayout) rootView, cardButton, cardIcon, itemOne, itemTwo,
          itemOneTextView, itemTwoTextView, itemThreeTextView, itemFourTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
