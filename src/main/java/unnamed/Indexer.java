package unnamed;

/**
 * Interface for something that can index an object.
 */
public interface Indexer {
    /**
     * Checks an index for an object.
     *
     * @param object an object to be indexed
     * @return int index of the object
     */
    public int indexOf( Object object );
}
