package app.transport.runtime;

/** Helper class to encode any type into a byte buffer. */
public abstract class PayloadEncoder {

  /**
   * Built once at class load with EncoderConfig.INSTANCE and shared by every encode call.
   */
  private static final app.encoding.ObjectEncoder ENCODER =
      app.encoding.ObjectEncoder.builder().configureWith(EncoderConfig.INSTANCE).build();

  /** Encodes the given payload into bytes. */
  public static byte[] encode(Object payload) {
    return ENCODER.encode(payload);
  }
}
