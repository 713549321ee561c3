package util;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares app labels in the order of the current locale.
 */
public class LabelComparator implements Comparator<String> {

    /**
     * The collator takes the default locale when this comparator is created; a later locale change
     * needs a new comparator.
     */
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(String titleA, String titleB) {
        return collator.compare(titleA, titleB);
    }
}
