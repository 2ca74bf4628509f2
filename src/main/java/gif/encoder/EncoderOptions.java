/*
 * Empty options holder; GifEncoder only checks an instance is non-null.
 */
package gif.encoder;

public final class EncoderOptions {

}
