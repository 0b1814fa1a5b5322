package sydaDex;

import java.util.Comparator;

/**
 * Class for comparing two peaks by their start positions
 */
public class SortPeaks implements Comparator<Peak>
{

    /**
     * Used for sorting in ascending order of
     * start position
     */
    @Override
    public int compare(Peak a, Peak b)
    {
        // Only start is compared. Collections.sort is stable, so equal starts keep their list
        // order.
        return a.getStart() - b.getStart();
    }
}
