/*
 * Stand-in for JSR-226's handler of resources an image refers to (see ScalableImage).
 */
package javax.microedition.m2g;

public interface ExternalResourceHandler {
}
