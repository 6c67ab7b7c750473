// Stand-in for RxHttp (liujingxing/rxhttp): upload progress snapshot handed to asUpload's consumer.
package rxhttp.wrapper.entity;

public class Progress {
    private int progress;
    private long currentSize, totalSize;

    public Progress() {}

    public Progress(int progress, long currentSize, long totalSize) {
        this.progress = progress;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    /** Percent done, 0 to 100. */
    public int getProgress() { return progress; }

    /** Bytes written so far. */
    public long getCurrentSize() { return currentSize; }

    /** Body length in bytes (-1 when unknown). */
    public long getTotalSize() { return totalSize; }

    @Override
    public String toString() {
        return "Progress{" + progress + "%, " + currentSize + "/" + totalSize + "}";
    }
}
