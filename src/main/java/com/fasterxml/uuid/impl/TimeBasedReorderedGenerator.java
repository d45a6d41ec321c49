package com.fasterxml.uuid.impl;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.NoArgGenerator;
import com.fasterxml.uuid.UUIDTimer;
import com.fasterxml.uuid.UUIDType;

import java.util.UUID;

/**
 * Time-based UUID generator that generates Reordered time-based
 * UUIDs. Reordered format generates UUIDs where timestamps are
 * stored with the most significant bits first.
 *<p>
 * Implementation uses 60-bit timestamp for timing, 48-bit node address
 * (usually ethernet address) and 14-bit clock sequence value.
 *<p>
 * Note: implementation assumes that the underlying {@link UUIDTimer}
 * has been properly configured so that there should be no concurrent
 * duplicate accesses, nor use across different (concurrently running)
 * JVMs.
 */
public class TimeBasedReorderedGenerator extends NoArgGenerator
{

    // Timestamp byte indexes. Since we write the values in big-endian order
    // (endianness) most significant are written first
    public static int BYTE_OFFSET_TIME_HIGH = 0;
    /**
     * Time high fills bytes 0-3 (timestamp bits 28-59) and time mid bytes 4-5 (bits 12-27),
     * matching i0 and i1a in generate().
     */
    public static int BYTE_OFFSET_TIME_MID = 4;
    public static int BYTE_OFFSET_TIME_LOW = 7;


    /**
     * Address to use for generator
     */
    protected final EthernetAddress _ethernetAddress;

    /**
     * Timer used for accessing timestamp and clock sequence values to use.
     */
    protected final UUIDTimer _timer;

    /**
     * Seconds quad as a long (derived from Ethernet address, including possible
     * variant)
     */
    protected final long _uuidL2;    

    /*
    /**********************************************************************
    /* Construction
    /**********************************************************************
     */
    
    /**
     * Constructor
     * 
     * @param ethAddr Ethernet address; if null, a multicast address is constructed instead.
     * @param timer Timer used for accessing timestamp and
     *   clock sequence information for UUID construction.
     */
    public TimeBasedReorderedGenerator(EthernetAddress ethAddr, UUIDTimer timer)
    {
        byte[] uuidBytes = new byte[16];
        // first multicast address if none provided
        if (ethAddr == null) {
            ethAddr = EthernetAddress.constructMulticastAddress();
        }
        _ethernetAddress = ethAddr;
        // Writes the 6 node bytes into bytes 10-15. This must happen before gatherLong reads bytes
        // 8-15.
        _ethernetAddress.toByteArray(uuidBytes, 10);

        // Clock sequence goes into bytes 8 and 9, right before the node address
        int clockSeq = timer.getClockSequence();
        uuidBytes[8] = (byte) (clockSeq >> 8);
        uuidBytes[9] = (byte) clockSeq;

        /* Second half (long) holds clock sequence and node address,
         * with variant bits set
         */
        long l2 = UUIDUtil.gatherLong(uuidBytes, 8);
        // Computed once and final, so generate() never rebuilds or changes it.
        _uuidL2 = UUIDUtil.initUUIDSecondLong(l2);
        
        _timer = timer;
    }
    
    /*
    /**********************************************************************
    /* UUIDGenerator impl
    /**********************************************************************
     */
    
    @Override
    public UUIDType getType() {
        return UUIDType.TIME_BASED_REORDERED;
    }
    
    /**
     * Accessor method for getting the 6-byte "MAC address" used for this generator.
     *<p>
     * NOTE: if no address was given to the constructor, the replacement
     * "multicast MAC address" generated there is returned.
     * 
     * @return Ethernet address used by this generator
     */
    public EthernetAddress getEthernetAddress() {
        return _ethernetAddress;
    }
    
    // should be Thread-safe without synchronization as all state is stored
    // via method local variables.
    @Override
    public UUID generate()
    {
        // Only the timestamp differs between calls, so two calls must not get the same value from
        // the timer.
        long timestamp = _timer.getTimestamp();
        
        /* First int is easy; but second one needs to be broken
         * down into parts
         */
        int i0 = (int) (timestamp >>> 28);
        
        // Shifting by 32 drops any sign extension from the cast, so a negative i0 is harmless.
        long l0 = ((long) i0) << 32;

        /* Second int: middle 16 bits of the timestamp, then version 6,
         * then lowest 12 bits of the timestamp
         */
        int i1a = ((int) (timestamp) >> 12) & 0xFFFF;
        int i1b = ((int) timestamp);
        // Version 6 sits in bits 12-15 of i1. Continuing the example: i1a = 0x9ABC and the low 12
        // bits are 0xDEF, giving i1 = 0x9ABC6DEF.
        int i1 = (i1a << 16) | 0x6000 | (i1b & 0x0FFF);

        // The mask stops a negative i1 (like 0x9ABC6DEF) from sign-extending over the i0 bits.
        // Result here: 0x123456789ABC6DEF.
        long l1 = l0 | (i1 & 0x00000000FFFFFFFFL);

        return new UUID(l1, _uuidL2);
    }
}
