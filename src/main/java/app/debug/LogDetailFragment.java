/*
 * Displays the text of one log file passed in the arguments, with a floating button that shares it
 * and a menu that deletes it or toggles line trimming. newInstance stores the File under "file",
 * and getLogFile reads it lazily on first use. buildLogText produces both the displayed and the
 * shared text, reading the file again on each call. The menu provider is tied to the view
 * lifecycle, so its items exist only while the view is at least RESUMED.
 */
package app.debug;

import com.talrorex.mobile.R;
import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.os.BundleCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import kotlin.io.FilesKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.binding.FabBinding;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.Serializable;

public final class LogDetailFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    /**
     * Resolved on first access. requireArguments throws if the fragment was not built through
     * newInstance.
     */
    private final Lazy logFile$delegate;
    /**
     * Starts false and changes only through the trim menu item via setTrimLines.
     */
    private boolean trimLines;
    private FabBinding _binding;

    /**
     * These static accessors let the anonymous MenuProvider reach private members.
     */
    public static final void clearLog(LogDetailFragment logDetailFragment) {
        logDetailFragment.deleteLogAndGoBack();
    }

    public static final FabBinding bindingOf(LogDetailFragment logDetailFragment) {
        return logDetailFragment.getBinding();
    }

    public static final boolean isTrimLines(LogDetailFragment logDetailFragment) {
        return logDetailFragment.trimLines;
    }

    public static final String getLogText(LogDetailFragment logDetailFragment) {
        return logDetailFragment.buildLogText();
    }

    public static final void applyTrimLines(LogDetailFragment logDetailFragment, boolean trim) {
        logDetailFragment.setTrimLines(trim);
    }

    public LogDetailFragment() {
        LogDetailFragment logDetailFragment = this;
        logFile$delegate = LazyKt.lazy(() -> logFile_delegate$lambda$0(logDetailFragment));
    }

    /**
     * Pops the back stack whether or not the delete succeeded.
     */
    private final void deleteLogAndGoBack() {
        if (getLogFile().exists()) {
            getLogFile().delete();
        }

        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    private static final File logFile_delegate$lambda$0(LogDetailFragment this$0) {
        // BundleCompat reads the Serializable in a type-checked way across API levels.
        // checkNotNull then fails fast if the "file" key is absent.
        Serializable object = BundleCompat.getSerializable(this$0.requireArguments(), "file", File.class);
        Intrinsics.checkNotNull(object);
        return (File) object;
    }

    private final FabBinding getBinding() {
        FabBinding it = this._binding;
        Intrinsics.checkNotNull(it);
        return it;
    }

    private final File getLogFile() {
        return (File) this.logFile$delegate.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        this._binding = FabBinding.inflate(inflater, container, false);
        FrameLayout root = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        getBinding().label.setText(buildLogText());

        View.OnClickListener onClickListener = view1 -> onShareClick(LogDetailFragment.this, view1);
        getBinding().fab.setOnClickListener(onClickListener);

        // Passing getViewLifecycleOwner removes the provider when the view is destroyed, so
        // repeated view creation does not stack duplicate menus.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                Intrinsics.checkNotNullParameter(menu, "menu");
                Intrinsics.checkNotNullParameter(menuInflater, "menuInflater");

                menuInflater.inflate(R.menu.log_detail, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                Intrinsics.checkNotNullParameter(menuItem, "menuItem");

                switch (menuItem.getItemId()) {
                    case R.id.menu_clear_log:
                        LogDetailFragment.clearLog(LogDetailFragment.this);
                        // popBackStack only enqueues the pop, so the binding still exists here.
                        // Because the file is now gone, the label shows the missing-file message.
                        LogDetailFragment.bindingOf(LogDetailFragment.this).label.setText(LogDetailFragment.getLogText(LogDetailFragment.this));
                        break;

                    case R.id.menu_trim_lines:
                        LogDetailFragment.applyTrimLines(LogDetailFragment.this, !LogDetailFragment.isTrimLines(LogDetailFragment.this));
                        // The icon is chosen after toggling, so it reflects the new state.
                        menuItem.setIcon(LogDetailFragment.isTrimLines(LogDetailFragment.this) ? R.drawable.ic_lines_trimmed : R.drawable.ic_lines_untrimmed);
                        break;
                }

                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private static final void onShareClick(LogDetailFragment logDetailFragment, View view) {
        logDetailFragment.shareLog();
    }

    /**
     * The whole file is read into memory as UTF-8 on each call, so any edits made since the last
     * read appear.
     */
    private final String buildLogText() {
        String exists;
        if (getLogFile().exists()) {
            exists = FilesKt.readText(getLogFile(), Charsets.UTF_8);

            // When trimming is on, every line is joined back without its first 26 characters
            return trimLines
                ? CollectionsKt.joinToString(StringsKt.lines(exists), "\n", "", "", -1, "...", (newValue) -> trimLines_$lambda$0((String) newValue))
                : exists;
        } else {

            // Shown when the file does not exist, for example after it has been cleared.
            return "No logs available";
        }
    }

    /**
     * Only lines longer than 26 characters are cut. A 30-character line keeps its last 4
     * characters, while a line of exactly 26 is kept whole. A limit of -1 in joinToString means no
     * limit, so the "..." truncation marker is never added.
     */
    private static final CharSequence trimLines_$lambda$0(String it) {
        Intrinsics.checkNotNullParameter(it, "it");

        return it.length() > 26
            ? it.substring(26)
            : it;
    }

    /**
     * Redraws the label right away so the toggle takes effect without reopening the screen.
     */
    private final void setTrimLines(boolean trimLines) {
        this.trimLines = trimLines;
        getBinding().label.setText(buildLogText());
    }

    /**
     * Shares the same text the label shows, trimmed when trimming is on, through the system
     * chooser as plain text.
     */
    private final void shareLog() {
        String logText = buildLogText();
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.SEND");
        sendIntent.putExtra("android.intent.extra.TEXT", logText);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, "Share log file");
        startActivity(shareIntent);
    }
    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Stores the file under "file", the key the logFile delegate reads back.
         */
        public final LogDetailFragment newInstance(File file) {
            Intrinsics.checkNotNullParameter(file, "file");

            LogDetailFragment fragment = new LogDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("file", file);
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
