/*
 * Looks up thirty-six views below a LinearLayout root, six per tab, and stores them in final
 * fields for the code that switches the selected tab. Within each tab the lookups run container,
 * plain icon, highlighted icon, text, highlighted text, then highlight bar, and the tabs follow
 * the order of the fields. bind throws at the first id that is missing, so at most one id is ever
 * reported and the ids after it stay unchecked. An instance is built only by bind, which
 * SessionBinding calls as soon as it finds the tab strip view.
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
 * Binds the six top tabs of the session screen (patient, config, sensors, biocal, traces,
 * device): per tab its container, icon button and highlighted icon, text and highlighted text, and
 * highlight bar. It is bound from SessionBinding for a1session_tabs and has no inflate method.
 */
public final class SessionTabsBinding {
  /**
   * Root of the strip; the cast in bind makes it a LinearLayout, and getRoot hands back this same
   * reference.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed RelativeLayout: a container of any other class under this id makes bind throw
   * ClassCastException, not NullPointerException.
   */
  @NonNull
  public final RelativeLayout a1sessionTabcontainerPatient;

  @NonNull
  public final ImageButton a1sessionTabPatient;

  /**
   * Held next to the plain patient icon rather than replacing it, so both ImageButtons must exist
   * in the layout for bind to succeed.
   */
  @NonNull
  public final ImageButton a1sessionTabPatientHighlighted;

  @NonNull
  public final TextView a1sessionTabPatientText;

  /**
   * The highlighted text is a separate TextView from the plain text. bind requires both ids, so
   * removing either one from the layout makes every bind of the strip fail.
   */
  @NonNull
  public final TextView a1sessionTabPatientTexthighlighted;

  /**
   * Typed View, so this bar may be any view class; of the six fields per tab, it is the only one
   * whose lookup cannot fail by type.
   */
  @NonNull
  public final View a1sessionTabhighlightPatient;

  /**
   * Config fields follow the same six-part pattern as patient, and bind looks them up only after
   * all six patient views are found.
   */
  @NonNull
  public final RelativeLayout a1sessionTabcontainerConfig;

  @NonNull
  public final ImageButton a1sessionTabConfig;

  @NonNull
  public final ImageButton a1sessionTabConfigHighlighted;

  @NonNull
  public final TextView a1sessionTabConfigText;

  @NonNull
  public final TextView a1sessionTabConfigTexthighlighted;

  @NonNull
  public final View a1sessionTabhighlightConfig;

  /**
   * Sensors is third in lookup order, so a missing sensors view is reported only when every
   * patient and config view was present.
   */
  @NonNull
  public final RelativeLayout a1sessionTabcontainerSensors;

  @NonNull
  public final ImageButton a1sessionTabSensors;

  @NonNull
  public final ImageButton a1sessionTabSensorsHighlighted;

  @NonNull
  public final TextView a1sessionTabSensorsText;

  @NonNull
  public final TextView a1sessionTabSensorsTexthighlighted;

  @NonNull
  public final View a1sessionTabhighlightSensors;

  /**
   * These six fields are filled by the same kind of lookup as the other tabs; a view with the
   * matching id but the wrong class fails the assignment in bind.
   */
  @NonNull
  public final RelativeLayout a1sessionTabcontainerBiocal;

  @NonNull
  public final ImageButton a1sessionTabBiocal;

  @NonNull
  public final ImageButton a1sessionTabBiocalHighlighted;

  @NonNull
  public final TextView a1sessionTabBiocalText;

  @NonNull
  public final TextView a1sessionTabBiocalTexthighlighted;

  @NonNull
  public final View a1sessionTabhighlightBiocal;

  /**
   * Traces is fifth in order: its lookups run only after the twenty-four views of the first four
   * tabs were found.
   */
  @NonNull
  public final RelativeLayout a1sessionTabcontainerTraces;

  @NonNull
  public final ImageButton a1sessionTabTraces;

  @NonNull
  public final ImageButton a1sessionTabTracesHighlighted;

  @NonNull
  public final TextView a1sessionTabTracesText;

  @NonNull
  public final TextView a1sessionTabTracesTexthighlighted;

  @NonNull
  public final View a1sessionTabhighlightTraces;

  /**
   * Device fields are the last six assigned in the constructor and the last looked up, so their
   * absence is reported only once thirty tab views have been found.
   */
  @NonNull
  public final RelativeLayout a1sessionTabcontainerDevice;

  @NonNull
  public final ImageButton a1sessionTabDevice;

  @NonNull
  public final ImageButton a1sessionTabDeviceHighlighted;

  @NonNull
  public final TextView a1sessionTabDeviceText;

  @NonNull
  public final TextView a1sessionTabDeviceTexthighlighted;

  @NonNull
  public final View a1sessionTabhighlightDevice;

  /**
   * Takes thirty-six view parameters, positional and in field order. Many share a type, so
   * swapping two of the same type still compiles but binds each field to the other view.
   */
  private SessionTabsBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout a1sessionTabcontainerPatient,
      @NonNull ImageButton a1sessionTabPatient, @NonNull ImageButton a1sessionTabPatientHighlighted,
      @NonNull TextView a1sessionTabPatientText,
      @NonNull TextView a1sessionTabPatientTexthighlighted,
      @NonNull View a1sessionTabhighlightPatient,
      @NonNull RelativeLayout a1sessionTabcontainerConfig, @NonNull ImageButton a1sessionTabConfig,
      @NonNull ImageButton a1sessionTabConfigHighlighted, @NonNull TextView a1sessionTabConfigText,
      @NonNull TextView a1sessionTabConfigTexthighlighted,
      @NonNull View a1sessionTabhighlightConfig,
      @NonNull RelativeLayout a1sessionTabcontainerSensors,
      @NonNull ImageButton a1sessionTabSensors, @NonNull ImageButton a1sessionTabSensorsHighlighted,
      @NonNull TextView a1sessionTabSensorsText,
      @NonNull TextView a1sessionTabSensorsTexthighlighted,
      @NonNull View a1sessionTabhighlightSensors,
      @NonNull RelativeLayout a1sessionTabcontainerBiocal, @NonNull ImageButton a1sessionTabBiocal,
      @NonNull ImageButton a1sessionTabBiocalHighlighted, @NonNull TextView a1sessionTabBiocalText,
      @NonNull TextView a1sessionTabBiocalTexthighlighted,
      @NonNull View a1sessionTabhighlightBiocal,
      @NonNull RelativeLayout a1sessionTabcontainerTraces, @NonNull ImageButton a1sessionTabTraces,
      @NonNull ImageButton a1sessionTabTracesHighlighted, @NonNull TextView a1sessionTabTracesText,
      @NonNull TextView a1sessionTabTracesTexthighlighted,
      @NonNull View a1sessionTabhighlightTraces,
      @NonNull RelativeLayout a1sessionTabcontainerDevice, @NonNull ImageButton a1sessionTabDevice,
      @NonNull ImageButton a1sessionTabDeviceHighlighted, @NonNull TextView a1sessionTabDeviceText,
      @NonNull TextView a1sessionTabDeviceTexthighlighted,
      @NonNull View a1sessionTabhighlightDevice) {
    this.rootView = rootView;
    this.a1sessionTabcontainerPatient = a1sessionTabcontainerPatient;
    this.a1sessionTabPatient = a1sessionTabPatient;
    this.a1sessionTabPatientHighlighted = a1sessionTabPatientHighlighted;
    this.a1sessionTabPatientText = a1sessionTabPatientText;
    this.a1sessionTabPatientTexthighlighted = a1sessionTabPatientTexthighlighted;
    this.a1sessionTabhighlightPatient = a1sessionTabhighlightPatient;
    this.a1sessionTabcontainerConfig = a1sessionTabcontainerConfig;
    this.a1sessionTabConfig = a1sessionTabConfig;
    this.a1sessionTabConfigHighlighted = a1sessionTabConfigHighlighted;
    this.a1sessionTabConfigText = a1sessionTabConfigText;
    this.a1sessionTabConfigTexthighlighted = a1sessionTabConfigTexthighlighted;
    this.a1sessionTabhighlightConfig = a1sessionTabhighlightConfig;
    this.a1sessionTabcontainerSensors = a1sessionTabcontainerSensors;
    this.a1sessionTabSensors = a1sessionTabSensors;
    this.a1sessionTabSensorsHighlighted = a1sessionTabSensorsHighlighted;
    this.a1sessionTabSensorsText = a1sessionTabSensorsText;
    this.a1sessionTabSensorsTexthighlighted = a1sessionTabSensorsTexthighlighted;
    this.a1sessionTabhighlightSensors = a1sessionTabhighlightSensors;
    this.a1sessionTabcontainerBiocal = a1sessionTabcontainerBiocal;
    this.a1sessionTabBiocal = a1sessionTabBiocal;
    this.a1sessionTabBiocalHighlighted = a1sessionTabBiocalHighlighted;
    this.a1sessionTabBiocalText = a1sessionTabBiocalText;
    this.a1sessionTabBiocalTexthighlighted = a1sessionTabBiocalTexthighlighted;
    this.a1sessionTabhighlightBiocal = a1sessionTabhighlightBiocal;
    this.a1sessionTabcontainerTraces = a1sessionTabcontainerTraces;
    this.a1sessionTabTraces = a1sessionTabTraces;
    this.a1sessionTabTracesHighlighted = a1sessionTabTracesHighlighted;
    this.a1sessionTabTracesText = a1sessionTabTracesText;
    this.a1sessionTabTracesTexthighlighted = a1sessionTabTracesTexthighlighted;
    this.a1sessionTabhighlightTraces = a1sessionTabhighlightTraces;
    this.a1sessionTabcontainerDevice = a1sessionTabcontainerDevice;
    this.a1sessionTabDevice = a1sessionTabDevice;
    this.a1sessionTabDeviceHighlighted = a1sessionTabDeviceHighlighted;
    this.a1sessionTabDeviceText = a1sessionTabDeviceText;
    this.a1sessionTabDeviceTexthighlighted = a1sessionTabDeviceTexthighlighted;
    this.a1sessionTabhighlightDevice = a1sessionTabhighlightDevice;
  }

  /**
   * Returns the LinearLayout passed to bind, which is the same view SessionBinding found under
   * a1session_tabs.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * SessionBinding.bind calls this with the view found for a1session_tabs. The lookups search only
   * below that view, so a tab id placed elsewhere in the session layout is not found here.
   */
  @NonNull
  public static SessionTabsBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so the error path can read which lookup failed.
    int id;
    // The exception names the first missing id, as package:id/name.
    missingId: {
      // First check: if the patient container is absent, the error names
      // a1session_tabcontainer_patient and none of the other thirty-five ids is looked up.
      id = R.id.a1session_tabcontainer_patient;
      RelativeLayout a1sessionTabcontainerPatient = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabcontainerPatient == null) {
        break missingId;
      }

      id = R.id.a1session_tab_patient;
      ImageButton a1sessionTabPatient = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabPatient == null) {
        break missingId;
      }

      // A view with this id that is not an ImageButton fails here with ClassCastException during
      // the assignment, before the null check runs.
      id = R.id.a1session_tab_patient_highlighted;
      ImageButton a1sessionTabPatientHighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabPatientHighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tab_patient_text;
      TextView a1sessionTabPatientText = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabPatientText == null) {
        break missingId;
      }

      id = R.id.a1session_tab_patient_texthighlighted;
      TextView a1sessionTabPatientTexthighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabPatientTexthighlighted == null) {
        break missingId;
      }

      // This is the only patient lookup assigned to plain View, so it can miss only through
      // absence, never through type.
      id = R.id.a1session_tabhighlight_patient;
      View a1sessionTabhighlightPatient = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabhighlightPatient == null) {
        break missingId;
      }

      // The config block starts here; reaching it means all six patient views were found.
      id = R.id.a1session_tabcontainer_config;
      RelativeLayout a1sessionTabcontainerConfig = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabcontainerConfig == null) {
        break missingId;
      }

      id = R.id.a1session_tab_config;
      ImageButton a1sessionTabConfig = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabConfig == null) {
        break missingId;
      }

      id = R.id.a1session_tab_config_highlighted;
      ImageButton a1sessionTabConfigHighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabConfigHighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tab_config_text;
      TextView a1sessionTabConfigText = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabConfigText == null) {
        break missingId;
      }

      id = R.id.a1session_tab_config_texthighlighted;
      TextView a1sessionTabConfigTexthighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabConfigTexthighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tabhighlight_config;
      View a1sessionTabhighlightConfig = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabhighlightConfig == null) {
        break missingId;
      }

      // From here on the six sensors ids are checked; when a1session_tabcontainer_sensors is
      // missing, id is left at that value for the message.
      id = R.id.a1session_tabcontainer_sensors;
      RelativeLayout a1sessionTabcontainerSensors = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabcontainerSensors == null) {
        break missingId;
      }

      id = R.id.a1session_tab_sensors;
      ImageButton a1sessionTabSensors = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabSensors == null) {
        break missingId;
      }

      id = R.id.a1session_tab_sensors_highlighted;
      ImageButton a1sessionTabSensorsHighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabSensorsHighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tab_sensors_text;
      TextView a1sessionTabSensorsText = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabSensorsText == null) {
        break missingId;
      }

      id = R.id.a1session_tab_sensors_texthighlighted;
      TextView a1sessionTabSensorsTexthighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabSensorsTexthighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tabhighlight_sensors;
      View a1sessionTabhighlightSensors = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabhighlightSensors == null) {
        break missingId;
      }

      // The biocal block runs after eighteen successful lookups; each id below replaces the
      // previous one in id before its check.
      id = R.id.a1session_tabcontainer_biocal;
      RelativeLayout a1sessionTabcontainerBiocal = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabcontainerBiocal == null) {
        break missingId;
      }

      id = R.id.a1session_tab_biocal;
      ImageButton a1sessionTabBiocal = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabBiocal == null) {
        break missingId;
      }

      id = R.id.a1session_tab_biocal_highlighted;
      ImageButton a1sessionTabBiocalHighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabBiocalHighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tab_biocal_text;
      TextView a1sessionTabBiocalText = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabBiocalText == null) {
        break missingId;
      }

      id = R.id.a1session_tab_biocal_texthighlighted;
      TextView a1sessionTabBiocalTexthighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabBiocalTexthighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tabhighlight_biocal;
      View a1sessionTabhighlightBiocal = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabhighlightBiocal == null) {
        break missingId;
      }

      // The traces lookups mirror the earlier tabs; a break here leaves id at the traces id that
      // returned null.
      id = R.id.a1session_tabcontainer_traces;
      RelativeLayout a1sessionTabcontainerTraces = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabcontainerTraces == null) {
        break missingId;
      }

      id = R.id.a1session_tab_traces;
      ImageButton a1sessionTabTraces = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabTraces == null) {
        break missingId;
      }

      id = R.id.a1session_tab_traces_highlighted;
      ImageButton a1sessionTabTracesHighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabTracesHighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tab_traces_text;
      TextView a1sessionTabTracesText = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabTracesText == null) {
        break missingId;
      }

      id = R.id.a1session_tab_traces_texthighlighted;
      TextView a1sessionTabTracesTexthighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabTracesTexthighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tabhighlight_traces;
      View a1sessionTabhighlightTraces = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabhighlightTraces == null) {
        break missingId;
      }

      // The device block is the last; a failure in it still throws the same exception type as the
      // first tab's.
      id = R.id.a1session_tabcontainer_device;
      RelativeLayout a1sessionTabcontainerDevice = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabcontainerDevice == null) {
        break missingId;
      }

      id = R.id.a1session_tab_device;
      ImageButton a1sessionTabDevice = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabDevice == null) {
        break missingId;
      }

      id = R.id.a1session_tab_device_highlighted;
      ImageButton a1sessionTabDeviceHighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabDeviceHighlighted == null) {
        break missingId;
      }

      id = R.id.a1session_tab_device_text;
      TextView a1sessionTabDeviceText = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabDeviceText == null) {
        break missingId;
      }

      id = R.id.a1session_tab_device_texthighlighted;
      TextView a1sessionTabDeviceTexthighlighted = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabDeviceTexthighlighted == null) {
        break missingId;
      }

      // This is the last lookup: when it returns non-null the block returns the binding, so the
      // code after the block runs only after a break.
      id = R.id.a1session_tabhighlight_device;
      View a1sessionTabhighlightDevice = ViewBindings.findChildViewById(rootView, id);
      if (a1sessionTabhighlightDevice == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new SessionTabsBinding((LinearLayout) rootView, a1sessionTabcontainerPatient,
          a1sessionTabPatient, a1sessionTabPatientHighlighted, a1sessionTabPatientText,
          a1sessionTabPatientTexthighlighted, a1sessionTabhighlightPatient,
          a1sessionTabcontainerConfig, a1sessionTabConfig, a1sessionTabConfigHighlighted,
          a1sessionTabConfigText, a1sessionTabConfigTexthighlighted, a1sessionTabhighlightConfig,
          a1sessionTabcontainerSensors, a1sessionTabSensors, a1sessionTabSensorsHighlighted,
          a1sessionTabSensorsText, a1sessionTabSensorsTexthighlighted, a1sessionTabhighlightSensors,
          a1sessionTabcontainerBiocal, a1sessionTabBiocal, a1sessionTabBiocalHighlighted,
          a1sessionTabBiocalText, a1sessionTabBiocalTexthighlighted, a1sessionTabhighlightBiocal,
          a1sessionTabcontainerTraces, a1sessionTabTraces, a1sessionTabTracesHighlighted,
          a1sessionTabTracesText, a1sessionTabTracesTexthighlighted, a1sessionTabhighlightTraces,
          a1sessionTabcontainerDevice, a1sessionTabDevice, a1sessionTabDeviceHighlighted,
          a1sessionTabDeviceText, a1sessionTabDeviceTexthighlighted, a1sessionTabhighlightDevice);
    }
    // For example, if only a1session_tab_traces_text is missing, id holds
    // R.id.a1session_tab_traces_text here and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception also escapes SessionBinding.bind, since that method calls this one without a
    // catch.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
