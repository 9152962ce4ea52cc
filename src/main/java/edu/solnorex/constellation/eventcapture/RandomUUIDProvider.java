/*
 * Supplies fresh random UUIDs for session ids and navigation tokens.
 */
package edu.solnorex.constellation.eventcapture;

import java.util.UUID;

public class RandomUUIDProvider
{
  public UUID get()
  {
    return UUID.randomUUID();
  }
}
