/*
 * Shows the entries of the app log directory as a list where each row has a name, a last-modified
 * time and a delete button, and tapping a row opens its detail screen. onCreateView inflates the
 * binding, and onViewCreated then wires the RecyclerView to the lazily created adapter and calls
 * refreshList. refreshList reads the directory, sorts it with FileNameComparator, switches between
 * the list and the empty text, and passes the list to the adapter. Deleting a row removes the file
 * and rebuilds the whole list. The binding exists only between onCreateView and onDestroyView.
 */
package app.debug;

import kotlin.Unit;
import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.FileItemBinding;
import app.binding.RecyclerListBinding;
import app.device.AppLog;

import com.talrorex.mobile.activities.DeviceListActivity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DebugFileListFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    /**
     * The adapter is created on the first getAdapter call, not at construction. It lives as long
     * as the fragment, so the same instance is reattached when the view is recreated.
     */
    private final Lazy adapter$delegate;
    /**
     * This is cleared in onDestroyView so the fragment does not hold on to a destroyed view
     * hierarchy.
     */
    private RecyclerListBinding _binding;

    /**
     * Builds the adapter with the row-tap handler below as its listener.
     */
    private static final LogFileAdapter adapter_delegate$lambda$0(DebugFileListFragment this$0) {
        return this$0.new LogFileAdapter((file) -> adapter_delegate$lambda$0$lambda$0(this$0, (File) file));
    }

    /**
     * Returns Unit because the adapter calls its listener as a Function1.
     */
    private static Unit adapter_delegate$lambda$0$lambda$0(DebugFileListFragment this$0, File file) {
        Intrinsics.checkNotNullParameter(file, "it");

        FragmentActivity activity = this$0.requireActivity();

        // When the host is not a DeviceListActivity, host stays null and the tap does nothing.
        DeviceListActivity host;
        if (activity instanceof DeviceListActivity) {
            host = (DeviceListActivity) activity;
        } else {
            host = null;
        }

        if (host != null) {
            host.showFragment(LogDetailFragment.Companion.newInstance(file), "DebugFileDetailsFragment");
        }

        return Unit.INSTANCE;
    }

    public static final void onDeleteClick(DebugFileListFragment debugFileListFragment, File file) {
        debugFileListFragment.deleteFileAndRefresh(file);
    }

    public DebugFileListFragment() {
        DebugFileListFragment debugFileListFragment = this;
        adapter$delegate = LazyKt.lazy(() -> adapter_delegate$lambda$0(debugFileListFragment));
    }

    private final LogFileAdapter getAdapter() {
        return (LogFileAdapter) this.adapter$delegate.getValue();
    }

    /**
     * The result of delete is ignored, and the list is reread either way, so a file that could not
     * be deleted simply stays listed.
     */
    private final void deleteFileAndRefresh(File file) {
        if (file.exists()) {
            file.delete();
        }

        refreshList();
    }

    /**
     * This throws if it is called outside the view lifecycle, for example after onDestroyView.
     */
    private final RecyclerListBinding getBinding() {
        RecyclerListBinding it = this._binding;
        Intrinsics.checkNotNull(it);
        return it;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToParent is false because the fragment manager adds the returned root itself.
        this._binding = RecyclerListBinding.inflate(inflater, container, false);
        LinearLayout root = getBinding().getRoot();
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

        RecyclerView recyclerView = getBinding().recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(getAdapter());

        // This must run after the binding exists, because refreshList reads views from it.
        refreshList();
    }

    /**
     * Returns an empty list when the directory is missing, is not a directory, or listFiles
     * returns null. Every entry is listed, including subdirectories. Name order is case-sensitive,
     * so "B.log" comes before "a.log".
     */
    private final List listLogFiles() {
        File logDirectory = AppLog.Companion.getLogDirectory();
        if (!logDirectory.exists() || !logDirectory.isDirectory()) {
            return CollectionsKt.emptyList();
        }

        File[] items = logDirectory.listFiles();
        List list = items != null
            ? (List) ArraysKt.toList(items)
            : (List) CollectionsKt.emptyList();

        return CollectionsKt.sortedWith(list, new FileNameComparator());
    }

    private final void refreshList() {
        List files = listLogFiles();

        View view = getBinding().recyclerView;
        Intrinsics.checkNotNullExpressionValue(view, "recyclerviewDebug");
        // Exactly one of the list and the empty message is visible: an empty list shows only the
        // message.
        view.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);

        View view2 = getBinding().emptyText;
        Intrinsics.checkNotNullExpressionValue(view2, "textviewEmpty");
        view2.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);

        getAdapter().setLogFiles(files);
    }
    /**
     * This is an inner class so its delete handler can reach the enclosing fragment's
     * deleteFileAndRefresh.
     */
    private final class LogFileAdapter extends RecyclerView.Adapter {
        private final Function1 listener;
        /**
         * setLogFiles replaces this reference with the list it is given; the list is not copied.
         */
        private List logFiles;

        public LogFileAdapter(Function1 listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            this.listener = listener;
            this.logFiles = new ArrayList();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");

            FileItemBinding viewBinding = FileItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
            Intrinsics.checkNotNullExpressionValue(viewBinding, "inflate(...)");
            return new ViewHolder(viewBinding);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            ViewHolder viewHolder = (ViewHolder) holder;
            bindFile(viewHolder, i);
        }

        public final void setLogFiles(List list) {
            Intrinsics.checkNotNullParameter(list, "logFiles");
            this.logFiles = list;
            // Rebinds every row, because no per-item change information is tracked.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.logFiles.size();
        }

        private static final void bindFile_delegate$lambda$0(DebugFileListFragment this$0, File modelFile, View v) {
            DebugFileListFragment.onDeleteClick(this$0, modelFile);
        }

        private static final void bindFile_delegate$lambda$1(LogFileAdapter this$0, File modelFile1, View v) {
            this$0.listener.invoke(modelFile1);
        }

        /**
         * Reads the file's name and lastModified on each bind. A file that was removed after
         * listing reports 0, which formats as the epoch.
         */
        public void bindFile(ViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");

            File modelFile = (File) this.logFiles.get(position);
            holder.getBinding().fileName.setText(modelFile.getName());

            // Uses a 24-hour clock (HH) with seconds.
            CharSequence formattedDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(modelFile.lastModified()));
            holder.getBinding().fileDate.setText(formattedDate);

            View deleteButton = holder.getBinding().deleteButton;
            DebugFileListFragment debugFileListFragment = DebugFileListFragment.this;
            // Listeners are set again on every bind because holders are recycled. Each lambda
            // captures the file for this position at bind time.
            deleteButton.setOnClickListener(view -> bindFile_delegate$lambda$0(debugFileListFragment, modelFile, view));

            holder.itemView.setOnClickListener((listener) -> bindFile_delegate$lambda$1(LogFileAdapter.this, modelFile, listener));
        }

        /**
         * Holds the inflated row binding so bindFile can reach its views without looking them up.
         */
        public final class ViewHolder extends RecyclerView.ViewHolder {
            private final FileItemBinding binding;

            public ViewHolder(FileItemBinding binding) {
                super(binding.getRoot());
                Intrinsics.checkNotNullParameter(binding, "binding");
                this.binding = binding;
            }

            public final FileItemBinding getBinding() {
                return this.binding;
            }
        }
    }
    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final DebugFileListFragment newInstance() {
            return new DebugFileListFragment();
        }
    }
}
