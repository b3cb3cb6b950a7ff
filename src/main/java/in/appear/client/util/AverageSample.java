/*
 * Keeps a moving average of the last N integer samples in a ring buffer with a running total. For
 * example, with N = 3, updates 10, 20 and 30 give 60/3 = 20. A fourth update of 40 subtracts the
 * oldest, 10, and gives 90/3 = 30.
 */
package in.appear.client.util;

public class AverageSample {
    private final int totalNumberOfSamples;
    private final int[] samples;
    private int currentNumberOfSamples = 0;
    private int runningTotalSamples = 0;
    private int arrayHead = -1;

    public AverageSample(int totalNumberOfSamples) {
        if (totalNumberOfSamples <= 0) {
            throw new IllegalArgumentException("Number of samples must be a positive integer");
        }
        this.totalNumberOfSamples = totalNumberOfSamples;
        this.samples = new int[totalNumberOfSamples];
    }

    public int get() {
        // Call update at least once before this method: with no samples the divisor is 0 and it
        // throws ArithmeticException. Integer division truncates, so samples 10 and 15 give 12.
        return runningTotalSamples / currentNumberOfSamples;
    }

    public void update(int actualBitrate) {
        subtractOldestSample();
        addNewSample(actualBitrate);
    }

    private void subtractOldestSample() {
        int oldestSample = getOldestSample();
        runningTotalSamples -= oldestSample;
    }

    // Nothing is dropped from the total until the buffer is full
    private int getOldestSample() {
        int oldestSample = 0;
        if (currentNumberOfSamples >= totalNumberOfSamples) {
            // The slot after the head wraps to 0 past the end. Once the buffer is full, that slot
            // holds the oldest sample.
            int index = arrayHead + 1 == totalNumberOfSamples ? 0 : arrayHead + 1;
            oldestSample = samples[index];
        }
        return oldestSample;
    }

    private void addNewSample(int newSample) {
        runningTotalSamples += newSample;

        arrayHead++;
        if (arrayHead == totalNumberOfSamples) {
            arrayHead = 0;
        }
        samples[arrayHead] = newSample;

        // The count is capped at the capacity, so after the buffer fills it stays equal to N and
        // get divides by N.
        currentNumberOfSamples++;
        if (currentNumberOfSamples >= totalNumberOfSamples) {
            currentNumberOfSamples = totalNumberOfSamples;
        }
    }
}
