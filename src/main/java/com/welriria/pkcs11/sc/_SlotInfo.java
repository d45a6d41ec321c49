package com.welriria.pkcs11.sc;

/**
 * Pairs a token slot's numeric identifier with its description text.
 */
public record _SlotInfo(long slotId, String slotDescription) {

}
