/*
 * Keeps the knocker being served in current, outside the waiting list. Add fills an empty current
 * slot, and remove drops every equal entry from the list before advancing when the removed knocker
 * was current.
 */
package in.appear.client.ui.util;

import in.appear.client.model.Knocker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fairly simple single server queue. The servicing client can be retrieved. When the servicing
 * client leaves, the next client in queue will take his place.
 */
public class KnockerQueue {
  private final List<Knocker> queue = new ArrayList<>();
  private Knocker current;

  public Knocker getCurrent() {
    return current;
  }

  public void add(Knocker knocker) {
    if (knocker == null) {
      throw new IllegalArgumentException("knocker cannot be null");
    }
    queue.add(knocker);
    if (current == null) {
      setNextKnocker();
    }
  }

  private void removeFromQueue(Knocker knockerToRemove) {
    Iterator<Knocker> it = queue.iterator();
    while (it.hasNext()) {
      Knocker knocker = it.next();
      if (knocker.equals(knockerToRemove)) {
        it.remove();
      }
    }
  }

  private void nextKnockerIfCurrent(Knocker knockerToRemove) {
    if (current != null && current.equals(knockerToRemove)) {
      setNextKnocker();
    }
  }

  /**
   * For example, add(A) twice gives current A and list [A]; remove(A) empties the list and then
   * advances, so current becomes null.
   */
  public void remove(Knocker knockerToRemove) {
    if (knockerToRemove != null) {
      removeFromQueue(knockerToRemove);
      nextKnockerIfCurrent(knockerToRemove);
    }
  }

  /**
   * Moves the head of the list into current, dropping the old current, and returns it, or null
   * when the list is empty.
   */
  public Knocker setNextKnocker() {
    if (queue.isEmpty()) {
      current = null;
    } else {
      current = queue.remove(0);
    }
    return current;
  }
}
