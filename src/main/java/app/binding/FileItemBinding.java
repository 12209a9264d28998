/*
 * Holds the three views of one file_item row. inflate creates the row, and bind resolves
 * file_name, file_date and delete_button, in that order, below the root before casting the root to
 * RelativeLayout. The first view not found stops the lookups and throws NullPointerException with
 * its resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

/**
 * Binds one row of the log file list: the file name, its date and a delete button.
 */
public final class FileItemBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileDate;

  @NonNull
  public final Button deleteButton;

  private FileItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView fileName,
      @NonNull TextView fileDate, @NonNull Button deleteButton) {
    this.rootView = rootView;
    this.fileName = fileName;
    this.fileDate = fileDate;
    this.deleteButton = deleteButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row gets layout params from parent but is attached only when attachToParent is true;
    // parent may be null only when that flag is false.
    View root = inflater.inflate(R.layout.file_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileItemBinding bind(@NonNull View rootView) {
    int id;
    // The block's only exit without break is the return, so control reaches the lines after it
    // only when a view was missing.
    missingId: {
      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_date;
      TextView fileDate = ViewBindings.findChildViewById(rootView, id);
      if (fileDate == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // The three lookups have succeeded by this point, so a failure here can only be a
      // ClassCastException from a root that is not a RelativeLayout.
      return new FileItemBinding((RelativeLayout) rootView, fileName, fileDate, deleteButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
