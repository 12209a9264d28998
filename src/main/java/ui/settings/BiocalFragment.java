/*
 * Runs a step-by-step device test screen on top of the trace display. It fetches a BIOCAL.GZ file
 * from the device and parses it into templates, falling back to a bundled XML resource when
 * parsing fails. The user then picks a template and walks through its questions with two spinners
 * and Next/Previous buttons. The chosen template name, the question number and the set of checked
 * question UUIDs live in SessionViewModel, while the parsed templates stay in this fragment.
 * Device blobs and service-state callbacks are posted to a main-looper Handler and end in
 * updateUI.
 */
package ui.settings;

import app.binding.TraceScreenBinding;
import app.console.SessionViewModel;
import app.device.ByteUtils;
import app.device.DeviceFileRequest;
import app.sensor.BiocalQuestion;
import app.sensor.BiocalTemplate;
import app.sensor.Channel;
import app.serial.DeviceServiceClient;
import app.signal.FileTransferCache;
import app.signal.PacketListenerHub;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.A1SessionActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import ui.adapters.BiocalTestDropDownAdapter;
import ui.adapters.StringListAdapter;
import logging.Logger;

/**
 * Builds on TraceDisplayFragment. onViewCreated hands the base class the time and signal spinners,
 * the trace container and the fit buttons, and createServiceListener returns stateListener; the
 * template and question logic lives here.
 */
public final class BiocalFragment extends TraceDisplayFragment {

    public static final Companion Companion = new Companion(null);
    /**
     * Set in onCreateView and cleared in onDestroyView. updateUI returns at once while it is null,
     * and getBinding throws if called then.
     */
    private TraceScreenBinding binding;

    /**
     * Header view that holds the start-recording button. updateUI shows it only when templates are
     * loaded and the service state lacks bit value 4.
     */
    private View startRecordingLayout;

    /**
     * These four labels are bound in onViewCreated to binding views with unrelated names:
     * subtitleText, timeText, titleText and statusText. updateUI hides each text and its label
     * when the text is empty.
     */
    private TextView tvInstructions;
    private TextView tvInstructionsLabel;
    private TextView tvExpectedResults;
    private TextView tvExpectedResultsLabel;

    /**
     * Step buttons. setBiocalQuestion enables Next only below the last index and Previous only
     * above 0.
     */
    private View btnNext;
    private View btnPrevious;
    private Button btnStartRecording;
    private Button btnScoreEvent;
    /**
     * Both spinners share itemSelectedListener, which is detached whenever code sets a selection
     * so that programmatic moves do not reach it.
     */
    private Spinner spnWhichTest;
    private Spinner spnWhichTemplate;

    /**
     * Built on first access. That access needs an attached fragment, because requireContext throws
     * otherwise; onViewCreated attaches the adapter to the test spinner.
     */
    private final Lazy testAdapter = LazyKt.lazy(new Function0<BiocalTestDropDownAdapter>() {
        @Override
        public BiocalTestDropDownAdapter invoke() {
            Context requireContext = BiocalFragment.this.requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
            return new BiocalTestDropDownAdapter(requireContext);
        }
    });

    /**
     * Also lazy and bound to the context. It holds template names in the same order as
     * biocalTemplates, and the template-spinner selection handler indexes the list by spinner
     * position on that basis.
     */
    private final Lazy templateAdapter = LazyKt.lazy(new Function0<StringListAdapter>() {
        @Override
        public StringListAdapter invoke() {
            Context requireContext = BiocalFragment.this.requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
            int[] iArr = {R.id.traceCheckBox};
            return new StringListAdapter(requireContext, R.layout.trace_text_name_layout, R.id.traceTextLabel, R.layout.trace_text_name_layout_dropdown, iArr, R.id.traceTextDropdown);
        }
    });


    /**
     * Null until a template list has been loaded; updateUI treats null as "not loaded yet".
     */
    private ArrayList biocalTemplates;

    /**
     * A single Handler on the main looper. It runs updateUI and refreshState for device callbacks
     * and delays question retries by 1000 ms.
     */
    private final Lazy mainHandler = LazyKt.lazy(new Function0<Handler>() {
        @Override
        public Handler invoke() {
            return new Handler(Looper.getMainLooper());
        }
    });

    /**
     * Looked up on the first biocalViewModelOf call, through the store, extras and factory
     * suppliers given here, with no extras producer. It holds the chosen template name, the
     * question number and the checked-question set.
     */
    private final Lazy biocalViewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SessionViewModel.class), new StoreSupplier(this), new CreationExtrasSupplier(null, this), new FactorySupplier(this));

    /**
     * Size of the checked set at the last marking pass. populateSpinners resets it to 0 so that a
     * rebuilt test list gets its marks again.
     */
    private int lastCheckedCount;

    /**
     * Receives the requested device files. On failure the templates stay unset and updateUI keeps
     * showing the panel.
     */
    private final DeviceFileRequest.FileListener fileListener = new DeviceFileRequest.FileListener() {
        @Override
        public void onFilesFailed(String[] filenames) {
            Intrinsics.checkNotNullParameter(filenames, "filenames");
            BiocalFragment.this.updateUI();
        }

        // Walks filenames and fileContents as parallel arrays and acts only on entries named
        // exactly BIOCAL.GZ. populateSpinners runs at the end whether or not such an entry was
        // found; it does nothing while biocalTemplates is still null.
        @Override
        public void onFilesReceived(String[] filenames, byte[][] fileContents) {
            Intrinsics.checkNotNullParameter(filenames, "filenames");
            Intrinsics.checkNotNullParameter(fileContents, "fileContents");
            int length = filenames.length;
            for (int i = 0; i < length; ++i) {
                if (Intrinsics.areEqual("BIOCAL.GZ", filenames[i])) {
                    byte[] file = fileContents[i];
                    ArrayList biocalTemplates;
                    try {
                        // A parse exception is logged and turned into null, and a null result is
                        // treated the same way, so both lead to the bundled fallback below.
                        biocalTemplates = BiocalTemplate.COMPANION.parseGzip(file);
                    } catch (XmlPullParserException e) {
                        Logger.log.error("Error when parsing incoming biocal templates");
                        e.printStackTrace();
                        biocalTemplates = null;
                    } catch (IOException e) {
                        Logger.log.error("Error when parsing incoming biocal templates");
                        e.printStackTrace();
                        biocalTemplates = null;
                    }

                    // Fallback: the raw resource biocal_default is read as UTF-8 text and parsed
                    // as plain XML. If that also fails, the exception is printed and the field
                    // keeps its old value.
                    if (biocalTemplates == null) {
                        Logger.log.warn("Did not get biocal templates from device, using default instead");

                        try {
                            InputStream stream = BiocalFragment.this.getResources().openRawResource(R.raw.biocal_default);
                            Intrinsics.checkNotNullExpressionValue(stream, "openRawResource(...)");
                            String xml = ByteUtils.readString(stream, Charsets.UTF_8);
                            biocalTemplates = BiocalTemplate.COMPANION.parseXml(xml);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    }

                    // The view model gets the names in list order, the same order populateSpinners
                    // uses, so name i belongs to biocalTemplates.get(i). If BIOCAL.GZ appears
                    // twice, the later parsed list replaces the earlier one.
                    if (biocalTemplates != null) {
                        Logger.log.debug("setting curBiocalTemplates: %s", biocalTemplates.size());
                        BiocalFragment.this.biocalTemplates = biocalTemplates;
                        SessionViewModel viewModel = BiocalFragment.this.biocalViewModelOf();
                        // The initial capacity is the list size. collectionSizeOrDefault uses 10
                        // only for iterables that are not collections.
                        ArrayList templateNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(biocalTemplates, 10));
                        Iterator iterator = biocalTemplates.iterator();

                        while (iterator.hasNext()) {
                            templateNames.add(((BiocalTemplate) iterator.next()).getTemplateName());
                        }

                        viewModel.updateAvailableTemplates(templateNames);
                    }
                }
            }

            BiocalFragment.this.populateSpinners();
        }
    };

    /**
     * Parses each blob as UTF-8 JSON and acts only on type t equal to 1. Its d object carries a
     * message e, which is logged, and a question UUID g, which is added to the shared checked set.
     * The mark appears once updateCheckedSignals next runs.
     */
    private final PacketListenerHub.BlobListener blobListener = new PacketListenerHub.BlobListener() {
        @Override
        public void onBlob(PacketListenerHub.Blob blo) {
            Intrinsics.checkNotNullParameter(blo, "blo");

            try {
                JSONObject jsonObj = new JSONObject(new String(blo.getData(), Charsets.UTF_8));
                if (jsonObj.getInt("t") == 1) {
                    JSONObject dataObj = jsonObj.getJSONObject("d");
                    String msg = dataObj.getString("e");
                    UUID uuid = UUID.fromString(dataObj.getString("g"));
                    // The UUID is dropped when the fragment is not added, because the view model
                    // lookup needs an attached fragment.
                    if (BiocalFragment.this.isAdded()) {
                        BiocalFragment.this.biocalViewModelOf().getCheckedQuestions().add(uuid);
                    }

                    Logger.log.debug("Received blo, msg: %s", msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // updateUI touches views, so it is posted to the main looper instead of being run on
            // the callback's thread. It reaches updateCheckedSignals when a question is on screen.
            Handler handler = BiocalFragment.this.getMainHandler();
            handler.post(() -> BiocalFragment.this.updateUI());
        }
    };

    /**
     * Serves both spinners and tells them apart by comparing parent with each spinner field.
     */
    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            Intrinsics.checkNotNullParameter(view, "view");

            Spinner spinner = BiocalFragment.this.spnWhichTest;

            // throwUninitializedPropertyAccessException always throws, so the null assignment
            // after it never runs. The same pattern throughout means every view field must be
            // bound in onViewCreated before use.
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                spinner = null;
            }

            // A pick in the test spinner selects that question. updateUI is false because the user
            // has already moved the spinner.
            if (parent == spinner) {
                BiocalFragment.this.setBiocalQuestion(position, 0, false);
            } else {
                spinner = BiocalFragment.this.spnWhichTemplate;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
                    spinner = null;
                }

                // The position indexes biocalTemplates directly, relying on the template adapter
                // being filled in the same order. checkNotNull throws if the list is not loaded.
                if (parent == spinner) {
                    if (BiocalFragment.this.getActivity() == null) {
                        return;
                    }

                    Logger.log.debug("biocalTemplate: Setting spinner position to %d", position);
                    ArrayList templates = BiocalFragment.this.biocalTemplates;
                    Intrinsics.checkNotNull(templates);
                    String templateName = ((BiocalTemplate) templates.get(position)).getTemplateName();
                    // Only a different template resets the question to 0 and rebuilds both
                    // spinners; picking the current template again changes nothing but the refresh
                    // below. setBiocalQuestion runs before populateSpinners so that the rebuilt
                    // test spinner selects index 0.
                    if (!Intrinsics.areEqual(templateName, BiocalFragment.this.biocalViewModelOf().getTestTemplate())) {
                        Logger.log.debug("biocalTemplate: Changed template");
                        BiocalFragment.this.biocalViewModelOf().setTestTemplate(templateName);
                        BiocalFragment.this.setBiocalQuestion(0, 0, false);
                        BiocalFragment.this.populateSpinners();
                    }
                }
            }

            // Runs after every selection, including ones ignored above.
            BiocalFragment.this.updateUI();
        }

        @Override
        public void onNothingSelected(AdapterView<?> view) {
        }
    };

    /**
     * Shared by all four buttons; onButtonClick tells them apart by identity.
     */
    private final View.OnClickListener clickListener = view -> this.onButtonClick(view);

    /**
     * Both callbacks pass the new state to postRefreshState, which handles it on the main looper.
     * createServiceListener returns this object, and updateUI reads the state through its
     * getServiceState.
     */
    private final DeviceServiceClient.ServiceListener stateListener = new DeviceServiceClient.ServiceListener() {
        @Override
        public void onServiceState(int state, String address) {
            super.onServiceState(state, address);
            BiocalFragment.this.postRefreshState(state);
        }

        @Override
        public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
            super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
            BiocalFragment.this.postRefreshState(state);
        }
    };

    /**
     * Next and Previous step by one; an out-of-range step is ignored by setBiocalQuestion. Start
     * sends the start command. Score sends the current question to the device as JSON bytes.
     * Nothing happens while the stored template name matches no loaded template.
     */
    private final void onButtonClick(View view) {

        BiocalTemplate curBiocalTemplate = this.findBiocalTemplate(this.biocalViewModelOf().getTestTemplate());
        if (curBiocalTemplate == null) {
            Logger.log.debug("clickListener: curbiocalTemplateWithIndex() was null, biocal name: %s", this.biocalViewModelOf().getTestTemplate());
        } else {
            // Example with 5 questions and qNo 3: Next calls setBiocalQuestion(4, 0, true), which
            // stores 4, disables Next because 4 is not below 4, and keeps Previous enabled.
            int qNo = this.biocalViewModelOf().getBiocalQuestionNo();
            ArrayList biocalItems = curBiocalTemplate.getBiocalItems();
            View stepButton = this.btnNext;
            if (stepButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                stepButton = null;
            }

            if (view == stepButton) {
                this.setBiocalQuestion(qNo + 1, 0, true);
                this.updateUI();
            } else {
                stepButton = this.btnPrevious;
                if (stepButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnPrevious");
                    stepButton = null;
                }

                if (view == stepButton) {
                    this.setBiocalQuestion(qNo - 1, 0, true);
                    this.updateUI();
                } else {
                    Button actionButton = this.btnStartRecording;
                    if (actionButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnStartRecording");
                        actionButton = null;
                    }

                    if (view == actionButton) {
                        this.getServiceClient().sendStartRecording();
                    } else {
                        actionButton = this.btnScoreEvent;
                        if (actionButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnScoreEvent");
                            actionButton = null;
                        }

                        if (view == actionButton) {
                            // Score uses the stored question number, and setBiocalQuestion only
                            // stores indices inside the template's list. The question is encoded
                            // with toJsonBytes(256), and the bytes go out through sendRawData.
                            Object question = biocalItems.get(qNo);
                            Intrinsics.checkNotNullExpressionValue(question, "get(...)");
                            byte[] bloMessage = ((BiocalQuestion) question).toJsonBytes(256);
                            this.getServiceClient().sendRawData(bloMessage);
                        }
                    }
                }
            }

            // Every handled click ends with a refresh, so Next and Previous refresh twice.
            this.updateUI();
        }
    }

    /**
     * The first call creates the view model through the lazy. Callers that may run while detached
     * check isAdded or getActivity first.
     */
    private final SessionViewModel biocalViewModelOf() {
        return (SessionViewModel) this.biocalViewModel.getValue();
    }

    /**
     * Throws when called outside the window from onCreateView to onDestroyView. updateUI checks
     * the field directly instead.
     */
    private final TraceScreenBinding getBinding() {
        TraceScreenBinding viewBinding = this.binding;
        Intrinsics.checkNotNull(viewBinding);
        return viewBinding;
    }


    private final Handler getMainHandler() {
        return (Handler) this.mainHandler.getValue();
    }


    private final BiocalTestDropDownAdapter getTestAdapter() {
        return (BiocalTestDropDownAdapter) this.testAdapter.getValue();
    }

    private final StringListAdapter getTemplateAdapter() {
        return (StringListAdapter) this.templateAdapter.getValue();
    }

    /**
     * Linear search that returns the first template whose name equals templateName. areEqual lets
     * null names compare without throwing. Returns null when the list is not loaded or nothing
     * matches.
     */
    private final BiocalTemplate findBiocalTemplate(String templateName) {
        Object namedObj = null;
        ArrayList biocalTemplates = this.biocalTemplates;
        if (biocalTemplates != null) {
            Iterator biocalItem = biocalTemplates.iterator();
            Iterator iterator = biocalItem;

            while (iterator.hasNext()) {
                Object next = iterator.next();
                BiocalTemplate biocalItemTmp = (BiocalTemplate) next;
                String getName = biocalItemTmp.getTemplateName();
                if (Intrinsics.areEqual(getName, templateName)) {
                    namedObj = next;
                    break;
                }
            }
        }

        return (BiocalTemplate) namedObj;
    }

    /**
     * Runs on each resume. Without templates, it asks FileTransferCache for BIOCAL.GZ, starts a
     * DeviceFileRequest whose result arrives in fileListener, and hands the request to
     * setIoRequest, so each resume before a successful load starts a new request. With templates
     * already present, it only rebuilds the spinners.
     */
    private final void loadTemplates() {
        if (this.biocalTemplates == null) {
            FileTransferCache.instance.requestFile(this.getServiceClient(), "BIOCAL.GZ");
            DeviceFileRequest request = new DeviceFileRequest(new String[]{"BIOCAL.GZ"}, this.fileListener);
            request.start();
            this.setIoRequest(request);
        } else {
            this.populateSpinners();
        }
    }

    /**
     * Rebuilds both spinners from biocalTemplates. Listeners are removed first so the setSelection
     * calls below do not reach onItemSelected, which could call setBiocalQuestion and
     * populateSpinners again; they are put back only after both selections are set. If the stored
     * name matches no template, the template list is still refilled, but the listeners stay
     * removed and the test list is left as it was.
     */
    private final void populateSpinners() {
        ArrayList curBiocalTemplates = this.biocalTemplates;
        if (curBiocalTemplates != null) {
            String biocalTemplateName = this.biocalViewModelOf().getTestTemplate();
            BiocalTemplate curBiocalTemplate = this.findBiocalTemplate(biocalTemplateName);
            Spinner spinner = this.spnWhichTest;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                spinner = null;
            }

            spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) null);
            spinner = this.spnWhichTemplate;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
                spinner = null;
            }

            spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) null);
            Logger.Companion logger = Logger.log;
            logger.debug("biocalTemplate: populating adapter");
            // Stays 0 when no name matches. With duplicate names the loop keeps the last match,
            // while findBiocalTemplate returns the first.
            int selectedTemplate = 0;
            this.getTemplateAdapter().clear();
            Iterator templateIterator = curBiocalTemplates.iterator();
            Iterator iterator = templateIterator;

            for (int i = 0; iterator.hasNext(); ++i) {
                Object element = iterator.next();
                BiocalTemplate template = (BiocalTemplate) element;
                this.getTemplateAdapter().add(template.getTemplateName());
                if (Intrinsics.areEqual(template.getTemplateName(), biocalTemplateName)) {
                    selectedTemplate = i;
                }
            }

            logger = Logger.log;
            logger.debug("biocalTemplate: Added %d items to which-template spinner", curBiocalTemplates.size());
            if (curBiocalTemplate == null) {
                logger.debug("Could not find biocal template, name: %s", biocalTemplateName);
            } else {
                ArrayList questions = curBiocalTemplate.getBiocalItems();
                Collection listItems = new ArrayList(questions.size());
                Iterator questionIterator = questions.iterator();
                Intrinsics.checkNotNullExpressionValue(questionIterator, "iterator(...)");

                Object listItem;
                while (questionIterator.hasNext()) {
                    Object element = questionIterator.next();
                    Intrinsics.checkNotNullExpressionValue(element, "next(...)");
                    BiocalQuestion question = (BiocalQuestion) element;
                    // The label is the question's instructions and the tag is its UUID string,
                    // which updateCheckedSignals looks up with findByTag. The icon starts as -1
                    // until a mark replaces it.
                    listItem = new BiocalTestDropDownAdapter.BiocalListItem(question.getInstructions(), String.valueOf(question.getUuid()), -1);
                    listItems.add(listItem);
                }

                List items = (List) listItems;
                Logger.Companion log = Logger.log;
                log.debug("biocalTemplate: Added %d items to which-test spinner", questions.size());
                this.getTestAdapter().setItems((ArrayList) items);
                // Resetting to 0 makes updateCheckedSignals scan the new items. The only exception
                // is an empty checked set, and then there is nothing to mark.
                this.lastCheckedCount = 0;
                this.updateCheckedSignals();
                log.debug("biocalTemplate: Setting selected template index to %d, selected test index: %d", selectedTemplate, this.biocalViewModelOf().getBiocalQuestionNo());

                spinner = this.spnWhichTemplate;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
                    spinner = null;
                }

                spinner.setSelection(selectedTemplate);
                spinner = this.spnWhichTest;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                    spinner = null;
                }

                // Restores the question number from the view model once the template selection is
                // set.
                spinner.setSelection(this.biocalViewModelOf().getBiocalQuestionNo());
                spinner = this.spnWhichTemplate;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
                    spinner = null;
                }

                spinner.setOnItemSelectedListener(this.itemSelectedListener);
                spinner = this.spnWhichTest;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                    spinner = null;
                }

                spinner.setOnItemSelectedListener(this.itemSelectedListener);
                // Reached only when the template was found.
                this.updateUI();
            }
        }
    }

    /**
     * Moves to question index of the current template. The button states are set from index before
     * the range check, so an invalid index still updates them: with 4 questions, index -1 disables
     * Previous and enables Next. A valid index is stored, optionally mirrored into the test
     * spinner, and its signal groups are checked on the trace. attempt counts delayed retries made
     * while no matching signal exists.
     */
    private final void setBiocalQuestion(int index, int attempt, boolean updateUI) {
        Logger.Companion logger = Logger.log;
        logger.debug("setBiocalQuestion(%d, %d, %b)", index, attempt, updateUI);
        String templateName = this.biocalViewModelOf().getTestTemplate();
        BiocalTemplate biocalTemplate = this.findBiocalTemplate(templateName);
        if (biocalTemplate == null) {
            logger.debug("setBiocalQuestion() biocalTemplateWithIndex is null, (template name: %s), aborting", templateName);
        } else {
            ArrayList biocalItems = biocalTemplate.getBiocalItems();
            View button = this.btnNext;
            if (button == null) {
                Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                button = null;
            }

            View nextButton = button;
            boolean hasNext;
            // With 4 questions, Next is enabled for indices 0 to 2 and disabled at 3.
            if (index < biocalItems.size() - 1) {
                hasNext = true;
            } else {
                hasNext = false;
            }

            nextButton.setEnabled(hasNext);
            button = this.btnPrevious;
            if (button == null) {
                Intrinsics.throwUninitializedPropertyAccessException("btnPrevious");
                button = null;
            }

            button.setEnabled(index > 0);
            // Only 0 to size-1 is stored. Anything else is logged and leaves the question number
            // unchanged.
            if (index > -1 && biocalItems.size() > index) {
                this.biocalViewModelOf().setBiocalQuestionNo(index);
                if (updateUI) {
                    Spinner testSpinner = this.spnWhichTest;
                    if (testSpinner == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                        testSpinner = null;
                    }

                    // The listener is removed around setSelection so the programmatic move does
                    // not come back as a user pick. The true argument asks the spinner to animate.
                    testSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) null);
                    testSpinner = this.spnWhichTest;
                    if (testSpinner == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                        testSpinner = null;
                    }

                    testSpinner.setSelection(index, true);
                    Spinner spinner = this.spnWhichTest;
                    if (spinner == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                        spinner = null;
                    }
                    spinner.setOnItemSelectedListener(this.itemSelectedListener);
                }

                Object biocalItem = biocalItems.get(index);
                Intrinsics.checkNotNullExpressionValue(biocalItem, "get(...)");
                BiocalQuestion question = (BiocalQuestion) biocalItem;
                // The signal list passed in depends on isDebugShowAll and is converted to an array
                // for filterSignals.
                ArrayList signalList = TraceDisplayFragment.getSignalList(this.isDebugShowAll());
                // Picks the channels of the current signal list that belong to this question's
                // signal groups and passes each one's channel id on.
                Channel[] signals = BiocalTemplate.COMPANION.filterSignals((Channel[]) signalList.toArray(new Channel[0]), question.getSignalGroups());
                int numSignals = signals.length;
                // Holds one channel id per matching channel, in the order filterSignals returns
                // them.
                int[] checkSignals = new int[numSignals];
                int count = signals.length;

                for (int i = 0; i < count; ++i) {
                    checkSignals[i] = signals[i].getChannelId();
                }

                Logger.log.debug("Setting checked signals, length: %d, available length: %d, retryAttempts: %d", numSignals, signalList.size(), attempt);
                this.restoreCheckedSignals(checkSignals);
                // No signals available yet: try again a little later, at most three times
                if (numSignals == 0 && attempt < 3) {
                    // Attempts 0, 1 and 2 each schedule a retry 1000 ms later; the call with
                    // attempt 3 does not, so one question gets at most four tries.
                    this.getMainHandler().postDelayed(() -> retryQuestion(this, index, attempt, updateUI), 1000L);
                }
            } else {
                logger.debug("Not setting biocal question to %d, cur template: %s", index, this.biocalViewModelOf().getTestTemplate());
            }
        }
    }

    /**
     * Target of the delayed retry. It gives up when the fragment has lost its activity, or when
     * the question changed after the retry was scheduled. Otherwise it retries with attempt plus
     * 1.
     */
    private static void retryQuestion(BiocalFragment this$0, int index, int attempt, boolean updateUI) {
        if (this$0.getActivity() == null) {
            return;
        }
        SessionViewModel biocalViewModel = this$0.biocalViewModelOf();
        if (index == biocalViewModel.getBiocalQuestionNo()) {
            this$0.setBiocalQuestion(index, attempt + 1, updateUI);
        }
    }

    /**
     * Defers refreshState to the main looper, since it touches views.
     */
    private final void postRefreshState(int state) {
        this.getMainHandler().post(() -> refreshState(this, state));
    }

    /**
     * Runs on the main looper. When bit value 4 is set in state, the current question is applied
     * again with the attempt count back at 0. The same bit decides in updateUI whether the
     * question or the start-recording layout is shown.
     */
    private static void refreshState(BiocalFragment this$0, int state) {
        // isAdded guards the view model lookup inside setBiocalQuestion. updateUI runs regardless
        // and returns early once the binding is gone.
        if (this$0.isAdded() && (state & 4) > 0) {
            this$0.setBiocalQuestion(this$0.biocalViewModelOf().getBiocalQuestionNo(), 0, true);
        }
        this$0.updateUI();
    }

    /**
     * Chooses one of three layouts. Before templates load, the panel layout shows and the divider
     * and start-recording header hide. With templates loaded and service-state bit value 4 set,
     * the divider and the current question's texts show; with the bit clear, the start-recording
     * header shows instead. Example: state 5 has bit value 4 set and shows the question, while
     * state 3 shows the header.
     */
    private final void updateUI() {
        if (this.binding != null) {
            ArrayList templates = this.biocalTemplates;
            View view;
            if (templates == null) {
                this.getBinding().panelLayout.setVisibility(View.VISIBLE);
                this.getBinding().divider.setVisibility(View.GONE);
                view = this.startRecordingLayout;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startRecordingLayout");
                    view = null;
                }

                view.setVisibility(View.GONE);
            } else {
                this.getBinding().panelLayout.setVisibility(View.GONE);
                // The state is read from stateListener, the object createServiceListener returns.
                int serviceState = this.createServiceListener().getServiceState();
                if ((serviceState & 4) > 0) {
                    this.getBinding().divider.setVisibility(View.VISIBLE);
                    view = this.startRecordingLayout;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("startRecordingLayout");
                        view = null;
                    }

                    view.setVisibility(View.GONE);
                    BiocalTemplate biocalTemplate = this.findBiocalTemplate(this.biocalViewModelOf().getTestTemplate());
                    // This early return also skips the label update at the end.
                    if (biocalTemplate == null) {
                        Logger.log.debug("updateUI(): biocalTemplateWithIndex was null, biocalTemplate name: %s", this.biocalViewModelOf().getTestTemplate());
                        return;
                    }

                    ArrayList biocalItems = biocalTemplate.getBiocalItems();
                    int qNo = this.biocalViewModelOf().getBiocalQuestionNo();
                    // Only the upper bound is checked, because setBiocalQuestion never stores a
                    // negative number.
                    if (biocalItems.size() > this.biocalViewModelOf().getBiocalQuestionNo()) {
                        Object question = biocalItems.get(qNo);
                        Intrinsics.checkNotNullExpressionValue(question, "get(...)");
                        BiocalQuestion biocalQuestion = (BiocalQuestion) question;
                        view = this.tvInstructions;
                        TextView tv;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvInstructions");
                            view = null;
                        }

                        boolean questionHasInstructions;
                        // The instructions and their label show only when the text is non-empty.
                        // The expected-result pair below follows the same rule.
                        if (biocalQuestion.getInstructions().length() > 0) {
                            questionHasInstructions = true;
                        } else {
                            questionHasInstructions = false;
                        }

                        view.setVisibility(questionHasInstructions ? View.VISIBLE : View.GONE);
                        view = this.tvInstructionsLabel;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvInstructionsLabel");
                            view = null;
                        }

                        if (biocalQuestion.getInstructions().length() > 0) {
                            questionHasInstructions = true;
                        } else {
                            questionHasInstructions = false;
                        }

                        view.setVisibility(questionHasInstructions ? View.VISIBLE : View.GONE);
                        view = this.tvInstructions;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvInstructions");
                            view = null;
                        }

                        tv = (TextView) view;
                        String instructions = biocalQuestion.getInstructions();
                        tv.setText(instructions);
                        view = this.tvExpectedResults;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvExpectedResults");
                            view = null;
                        }

                        if (biocalQuestion.getExpectedResult().length() > 0) {
                            questionHasInstructions = true;
                        } else {
                            questionHasInstructions = false;
                        }

                        view.setVisibility(questionHasInstructions ? View.VISIBLE : View.GONE);
                        view = this.tvExpectedResultsLabel;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvExpectedResultsLabel");
                            view = null;
                        }

                        // 0 and 8 are the values of View.VISIBLE and View.GONE.
                        byte visibility;
                        if (biocalQuestion.getExpectedResult().length() > 0) {
                            visibility = 0;
                        } else {
                            visibility = 8;
                        }

                        view.setVisibility(visibility);
                        view = this.tvExpectedResults;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvExpectedResults");
                            view = null;
                        }

                        tv = (TextView) view;
                        String expectedResult = biocalQuestion.getExpectedResult();
                        tv.setText(expectedResult);
                        // Marks are refreshed each time a question is shown.
                        this.updateCheckedSignals();
                    } else {
                        // A question number past the end of the list clears both texts but leaves
                        // their visibility as it was.
                        TextView textView = this.tvInstructions;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvInstructions");
                            textView = null;
                        }

                        textView.setText("");
                        textView = this.tvExpectedResults;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvExpectedResults");
                            textView = null;
                        }

                        textView.setText("");
                    }
                } else {
                    this.getBinding().divider.setVisibility(View.GONE);
                    view = this.startRecordingLayout;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("startRecordingLayout");
                        view = null;
                    }

                    view.setVisibility(View.VISIBLE);
                }

                // The view model lookup needs an attached fragment. The template adapter is given
                // the stored template name as its single label.
                if (this.isAdded()) {
                    StringListAdapter templateAdapter = this.getTemplateAdapter();
                    templateAdapter.setLabels(new String[]{this.biocalViewModelOf().getTestTemplate()});
                }

                return;
            }
        }

    }

    /**
     * Marks the questions whose UUIDs are in the shared checked set. The scan is skipped while the
     * set size equals lastCheckedCount, so adding a UUID already present causes no redraw. Marks are
     * only ever set here, never cleared. UUIDs that match no item of the current test list are
     * ignored.
     */
    private final void updateCheckedSignals() {
        // Example: a blob grows the set from 2 to 3 UUIDs. Since 3 differs from lastCheckedCount
        // 2, all three are looked up, the adapter is redrawn once, and lastCheckedCount becomes 3.
        if (this.isAdded()) {
            SessionViewModel viewModel = this.biocalViewModelOf();
            HashSet checkedQuestions = viewModel.getCheckedQuestions();
            HashSet questions = checkedQuestions;
            if (checkedQuestions.size() != this.lastCheckedCount) {
                Iterator questionIterator = questions.iterator();
                Iterator iterator = questionIterator;

                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    Intrinsics.checkNotNullExpressionValue(element, "next(...)");
                    UUID uuid = (UUID) element;
                    BiocalTestDropDownAdapter.BiocalListItem item = this.getTestAdapter().findByTag(uuid.toString());
                    if (item != null) {
                        item.setIconRes(R.drawable.ic_sharp_check_box_24);
                    }
                }

                this.getTestAdapter().notifyDataSetChanged();
                this.lastCheckedCount = questions.size();
            }
        }

    }

    /**
     * Static accessors for private fields and methods. Each only forwards to the member it names,
     * except access$refreshSpinners, which calls populateSpinners.
     */
    public static final ArrayList access$getBiocalTemplates$p(BiocalFragment $this) {
        return $this.biocalTemplates;
    }

    public static final SessionViewModel access$getBiocalViewModel(BiocalFragment $this) {
        return $this.biocalViewModelOf();
    }


    public static final Spinner access$getSpnWhichTemplate$p(BiocalFragment $this) {
        return $this.spnWhichTemplate;
    }

    public static final Spinner access$getSpnWhichTest$p(BiocalFragment $this) {
        return $this.spnWhichTest;
    }

    public static final Handler access$getMainHandler(BiocalFragment $this) {
        return $this.getMainHandler();
    }

    public static final void access$refreshSpinners(BiocalFragment $this) {
        $this.populateSpinners();
    }

    public static final void access$setBiocalQuestion(BiocalFragment $this, int index, int attempt, boolean updateUI) {
        $this.setBiocalQuestion(index, attempt, updateUI);
    }

    public static final void access$setBiocalTemplates$p(BiocalFragment $this, ArrayList biocalTemplates) {
        $this.biocalTemplates = biocalTemplates;
    }

    public static final void access$postRefreshState(BiocalFragment $this, int state) {
        $this.postRefreshState(state);
    }

    public static final void access$updateUI(BiocalFragment $this) {
        $this.updateUI();
    }

    /**
     * Always returns the same stateListener, so updateUI reads the state from the object whose
     * callbacks post the refreshes.
     */
    @Override
    protected DeviceServiceClient.ServiceListener createServiceListener() {
        return this.stateListener;
    }

    /**
     * The base class's return value is ignored. This screen's root is the inflated
     * TraceScreenBinding, created without attaching to container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        this.binding = TraceScreenBinding.inflate(inflater, container, false);
        FrameLayout root = this.getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    /**
     * The binding is cleared before super so that any updateUI still queued on the main handler
     * returns without touching old views.
     */
    @Override
    public void onDestroyView() {
        this.binding = null;
        super.onDestroyView();
    }

    /**
     * Registers this fragment with an A1SessionActivity host under key 3, and onDetach removes the
     * same key. Other hosts are left alone.
     */
    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        Object parentActivity = context;
        boolean isSessionActivity = parentActivity instanceof A1SessionActivity;
        A1SessionActivity sessionActivity;
        if (isSessionActivity) {
            sessionActivity = (A1SessionActivity) parentActivity;
        } else {
            sessionActivity = null;
        }

        A1SessionActivity activity = sessionActivity;
        if (sessionActivity != null) {
            activity.putFragment(3, this);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity parentActivity = this.getActivity();
        boolean isSessionActivity = parentActivity instanceof A1SessionActivity;
        A1SessionActivity sessionActivity;
        if (isSessionActivity) {
            sessionActivity = (A1SessionActivity) parentActivity;
        } else {
            sessionActivity = null;
        }

        A1SessionActivity activity = sessionActivity;
        if (sessionActivity != null) {
            activity.removeFragment(3);
        }

    }

    /**
     * The blob listener is registered before loading so that blobs arriving during the file
     * transfer are recorded. onPause removes it, so blobs received while paused never reach the
     * checked set.
     */
    @Override
    public void onResume() {
        super.onResume();
        PacketListenerHub.instance.addListener((PacketListenerHub.BlobListener) this.blobListener);
        this.loadTemplates();
    }

    @Override
    public void onPause() {
        super.onPause();
        PacketListenerHub.instance.removeListener((PacketListenerHub.BlobListener) this.blobListener);
    }

    /**
     * The base-class setters run before super.onViewCreated, so those views are set when it runs.
     * This class's own view fields are bound afterwards from the same binding.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.setTimeSpinner(this.getBinding().spinnersBinding.timeSpinner);
        this.setSignalSpinner(this.getBinding().spinnersBinding.signalSpinner);
        this.setSignalView(this.getBinding().traceContainer);
        this.setBtnAutofit(this.getBinding().backButton);
        this.setBtnDefaultfit(this.getBinding().menuButton);
        super.onViewCreated(view, savedInstanceState);

        this.startRecordingLayout = this.getBinding().headerBinding.getRoot();
        this.tvInstructions = this.getBinding().subtitleText;
        this.tvInstructionsLabel = this.getBinding().timeText;
        this.tvExpectedResults = this.getBinding().titleText;
        this.tvExpectedResultsLabel = this.getBinding().statusText;
        this.btnNext = this.getBinding().controlsBinding.nextButton;
        this.btnPrevious = this.getBinding().controlsBinding.previousButton;
        this.btnStartRecording = this.getBinding().headerBinding.startRecordingButton;
        this.btnScoreEvent = this.getBinding().actionButton;
        this.spnWhichTest = this.getBinding().controlsBinding.testSpinner;
        this.spnWhichTemplate = this.getBinding().spinnersBinding.templateSpinner;

        View button = this.btnNext;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnNext");
            button = null;
        }

        button.setOnClickListener(this.clickListener);
        button = this.btnPrevious;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPrevious");
            button = null;
        }

        // Previous starts disabled; the first setBiocalQuestion call sets both step buttons.
        button.setEnabled(false);
        button = this.btnPrevious;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPrevious");
            button = null;
        }

        button.setOnClickListener(this.clickListener);
        button = this.btnStartRecording;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnStartRecording");
            button = null;
        }

        button.setOnClickListener(this.clickListener);
        button = this.btnScoreEvent;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnScoreEvent");
            button = null;
        }

        button.setOnClickListener(this.clickListener);

        Spinner testSpinner = this.spnWhichTest;
        AdapterView.OnItemSelectedListener itemSelectedListener;
        if (testSpinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
            testSpinner = null;
        }

        // Captured for the posted lambda below.
        itemSelectedListener = this.itemSelectedListener;
        testSpinner.setAdapter(this.getTestAdapter());

        Spinner templateSpinner = this.spnWhichTemplate;
        if (templateSpinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
            templateSpinner = null;
        }

        templateSpinner.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.black_alt));
        templateSpinner = this.spnWhichTemplate;
        if (templateSpinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
            templateSpinner = null;
        }

        templateSpinner.setAdapter(this.getTemplateAdapter());
        // Shows the panel while templates are null. If the view is recreated with templates kept,
        // this shows the question or the header instead.
        this.updateUI();
        // Listeners are attached after the initial selection has been dispatched
        this.getMainHandler().post(() -> {
            Spinner spinner = this.spnWhichTest;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spnWhichTest");
                spinner = null;
            }
            spinner.setOnItemSelectedListener(itemSelectedListener);
            spinner = this.spnWhichTemplate;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spnWhichTemplate");
                spinner = null;
            }
            spinner.setOnItemSelectedListener(itemSelectedListener);
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Returns a new fragment with no arguments bundle; its state comes from the view model and
         * the device.
         */
        public final BiocalFragment create() {
            return new BiocalFragment();
        }
    }
}
