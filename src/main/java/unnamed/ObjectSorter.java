package unnamed;

public final class ObjectSorter {
    private ObjectSorter() {
    }

    /**
     * Sorts with a Quicksort variant. Uses the element from the middle as the pivot.
     * @param input array with elements to sort
     * @param lowerIndex starting index to sort from
     * @param upperIndex ending index of sorting
     */
    public static void sort(Indexer[] input, int lowerIndex, int upperIndex) {
        int i = lowerIndex;
        int j = upperIndex;

        // check if end of partition is reached
        if(i >= j) {
            return;
        }// if

        // two items remains to sort; swap if first is large
        if(i == j - 1) {
            if(input[i].compareTo(input[j]) > 0) {
                Indexer p = input[i];
                input[i] = input[j];
                input[j] = p;
            }
            return;
        }// if

        // "center" is used as the pivot to sort towards
        int pivotIndex = (i + j) / 2;
        Indexer pivot = input[pivotIndex];

        // element at pivot index is moved to full right
        input[pivotIndex] = input[j];
        input[j] = pivot;

        // j will be used as index for pivot finally
        while(i < j) {
            // find item to swap
            while(input[i].compareTo(pivot) <= 0 && i < j) {
                i++;
            }
            while(pivot.compareTo(input[j]) <= 0 && i < j) {
                j--;
            }

            // if items should be swapped...
            if(i < j) {
                Indexer p = input[i];
                input[i] = input[j];
                input[j] = p;
            }
        }// while

        // The loop ends with i == j. The element there goes to the end and the pivot takes its
        // final place.
        input[upperIndex] = input[j];
        input[j] = pivot;

        // recur both sides of pivot
        sort(input, lowerIndex, i - 1);
        sort(input, j + 1, upperIndex);
    }
}
