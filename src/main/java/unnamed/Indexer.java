package unnamed;

/**
 * Interface for something that can be sorted against another object.
 */
public interface Indexer {
    /**
     * Compares this object with another one.
     *
     * @param object the object to compare with
     * @return int negative, zero or positive as this object sorts before, with or after the other
     */
    public int compareTo( Object object );
}
