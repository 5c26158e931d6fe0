package com.valdetec.reliabledelivery;

/**
 * Concrete provider; its authority comes from ReliableDeliveryCustomizer.
 */
public class TexterReliableDeliveryRequestContentProvider extends ReliableDeliveryRequestContentProvider {
}
