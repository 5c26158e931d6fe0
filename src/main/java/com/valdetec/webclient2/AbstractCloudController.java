/*
 * Empty common base class extended by every controller shown here.
 */
package com.valdetec.webclient2;

public class AbstractCloudController {
}
