package com.qualabex.wlp;

/**
 * A listener to be notified when a RequestRendezvous is completed. This
 * must be registered as a listener by adding it to the RequestRendezvous.
 *
 */
public interface RendezvousListener {

  /**
   * Called when the rendezvous has completed.
   * @param rendezvous the completed rendezvous
   */
  public void requestComplete(RequestRendezvous rendezvous);

}
