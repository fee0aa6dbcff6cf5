/*
 * Sorts log files in ascending order of the index parsed from their names, so the worker can
 * delete the lowest indices first.
 */
package app.logging;

import java.io.File;
import java.util.Comparator;

public final class LogFileComparator implements Comparator {

    public final FileLogger logger;

    public LogFileComparator(FileLogger logger) {
        this.logger = logger;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        File file = (File) obj;
        File file2 = (File) obj2;
        // -1 if the first name can't be parsed, 1 if the second one can't
        int result = -1;
        int first;
        int second;
        try {
            first = FileLogger.parseIndex(file.getName());
            // Set only after the first parse succeeds, so an exception from the second parse
            // returns 1.
            result = 1;
            second = FileLogger.parseIndex(file2.getName());
        } catch (Exception e) {
            return result;
        }
        // Names without two separate dashes parse to -1 and sort before every indexed file.
        return Integer.compare(first, second);
    }
}
