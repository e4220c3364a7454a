/*
 * Orders File objects by name with plain string comparison; listExits uses it so exit records sort
 * by their stamped names.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileNameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((File) a).getName(), ((File) b).getName());
    }
}
