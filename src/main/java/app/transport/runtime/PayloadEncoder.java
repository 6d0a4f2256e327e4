package app.transport.runtime;

import com.google.android.datatransport.runtime.AutoProtoEncoderDoNotUseEncoder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

/** Helper class to encode any type into a byte buffer. */
public abstract class PayloadEncoder {

  /**
   * Built once at class load with EncoderConfig.INSTANCE and shared by every encode call.
   */
  private static final ProtobufEncoder ENCODER =
      ProtobufEncoder.builder().configureWith(AutoProtoEncoderDoNotUseEncoder.CONFIG).build();

  /** Encodes the given payload into bytes. */
  public static byte[] encode(Object payload) {
    return ENCODER.encode(payload);
  }
}
