/*
 * Keeps transfers in first-in, first-out order on an ArrayList: enqueue appends to the end and
 * dequeue removes from the front.
 */
package galdeto.asign.client.transfer;

import java.util.ArrayList;

/**
 * An ordered queue of transfers.
 */
public class TransferQueue {

    private ArrayList<BaseTransfer> transfers;

    public TransferQueue() {
        this.transfers = new ArrayList<>();
    }

    public void enqueue(BaseTransfer transfer) {
        transfers.add(transfer);
    }

    /**
     * On an empty queue this throws IndexOutOfBoundsException, so check isEmpty first. Removing
     * index 0 shifts every remaining element.
     */
    public BaseTransfer dequeue() {
        return transfers.remove(0);
    }

    public int size() {
        return transfers.size();
    }

    public boolean isEmpty() {
        return transfers.isEmpty();
    }
}
