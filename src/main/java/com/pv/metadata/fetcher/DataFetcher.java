/*
 * Runs a subclass's range-based fetch on the Fetcher thread and records how many rows it returned
 * in the range it was built with. FetchRange describes a window of rows by start index and maximum
 * row count, with helpers for membership, overlap and widening.
 */
package com.pv.metadata.fetcher;

public abstract class DataFetcher extends Fetcher {

    private DataFetcher.FetchRange mRange;
    private int mNewSize = 0;

    public static class FetchRange {

        private int mStartIndex = -1;
        private int mMaxRows = 0;
        private int mRowsFetched = 0;

        public FetchRange() {
        }

        public FetchRange(int startIndex, int maxRows) {
            setFetchRange(startIndex, maxRows);
        }

        /**
         * The start must not be negative, so a range starting at 0 reports valid.
         */
        public boolean isValid() {
            return (mStartIndex >= 0 && mMaxRows > 0);
        }

        public void setFetchRange(int startIndex, int maxRows) {
            mStartIndex = startIndex;
            mMaxRows = maxRows;
        }

        public int getStartIndex() {
            return mStartIndex;
        }

        public int getMaxRows() {
            return mMaxRows;
        }

        /**
         * Inclusive end: start 10 with 5 rows ends at 14, while isInRange treats start plus rows
         * as exclusive.
         */
        public int getEndIndex() {
            return (mStartIndex + mMaxRows - 1);
        }

        public int getRowsFetched() {
            return mRowsFetched;
        }

        public void fetchComplete(int rowsFetched) {
            mRowsFetched = rowsFetched;
        }

        public boolean isInRange(int index) {
            return (index >= mStartIndex && index < (mStartIndex + mMaxRows));
        }

        public boolean isInRange(int minIndex, int margin) {
            return (minIndex >= (mStartIndex - margin) && minIndex < (mStartIndex + mMaxRows + margin));
        }

        /**
         * Both ends are inclusive: 0..4 overlaps 4..9 but not 5..9, which the margin variant with
         * a margin of 1 does accept.
         */
        public boolean overlapsRange(DataFetcher.FetchRange range) {
            return (range.getStartIndex() <= this.getEndIndex() && range.getEndIndex() >= this.getStartIndex());
        }

        public boolean overlapsRange(DataFetcher.FetchRange range, int margin) {
            return (range.getStartIndex() <= (this.getEndIndex() + margin) && range.getEndIndex() >= (this.getStartIndex() - margin));
        }

        /**
         * Widens the range by size on both sides, clamped below at 0 and above at maxRows as an
         * exclusive bound. Example: start 10, 5 rows, size 3 and maxRows 12 give start 7 and 5
         * rows, ending at 11.
         */
        public static DataFetcher.FetchRange inflate(DataFetcher.FetchRange initialRange, int size, int maxRows) {
            int newIndex = Math.max(initialRange.getStartIndex() - size, 0);
            int maxAllowed = Math.min(initialRange.getStartIndex() + initialRange.getMaxRows() + size, maxRows);
            int numRows = maxAllowed - newIndex;
            return new DataFetcher.FetchRange(newIndex, numRows);
        }

    }

    public DataFetcher(DataFetcher.FetchRange range) {
        super();
        mRange = range;
    }

    public DataFetcher(DataFetcher.FetchRange range, int newCacheSize) {
        super();
        mRange = range;
        mNewSize = newCacheSize;
    }

    public abstract int fetch(DataFetcher.FetchRange range);

    /**
     * The subclass's return value becomes the range's rowsFetched; mNewSize is only stored and
     * handed out by its accessors.
     */
    public void fetch() {
        int rows = fetch(mRange);
        mRange.fetchComplete(rows);
    }

    public final DataFetcher.FetchRange getFetchRange() {
        return mRange;
    }

    public int getNewCacheSize() {
        return mNewSize;
    }

    public void setNewCacheSize(int newSize) {
        mNewSize = newSize;
    }

}
