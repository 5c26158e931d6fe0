package com.valdetec.reliabledelivery;

/**
 * Default delivery states for reliable delivery.  Higher priorities
 * are 'lower' numbers and will be delivered sooner than 'higher'
 * numbers.
 */
public class ReliableDeliveryPriority {
    public static final int URGENT = 0;
    public static final int IMPORTANT = 1;
    public static final int NORMAL = 2;
    public static final int LOW = 3;
    /**
     * Priorities run 0 to 4 with no gaps; a smaller value is delivered sooner.
     */
    public static final int LOWEST = 4;
}
