/*
 * Orders files by their names using case-sensitive String comparison.
 */
package app.debug;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator<File> {
    @Override
    public final int compare(File o1, File o2) {

        return ComparisonsKt.compareValues(o1.getName(), o2.getName());
    }
}
