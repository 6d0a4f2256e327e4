/*
 * Exposes one shared platform random generator through an abstract int-source API. The static
 * initializer fetches the Kotlin platform default Random once, and the DEFAULT singleton forwards
 * both calls to it, so all users share that generator's state.
 */
package app.random;

import java.io.Serializable;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;

public abstract class RandomSource {

  public static final Default DEFAULT = new Default(null);
  private static final Random DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();
  }

  public abstract int nextInt();

  public abstract int nextIntBounded(int i);

  /** Delegates every call to the platform default source. */
  public static final class Default extends RandomSource implements Serializable {

    public Default(DefaultConstructorMarker marker) {
      this();
    }

    @Override
    public int nextInt() {
      return getDefault().nextInt();
    }

    @Override
    public int nextIntBounded(int i) {
      // Follows kotlin.random.Random.nextInt(until): the result lies in 0 until i, and an i of
      // zero or below throws.
      return getDefault().nextInt(i);
    }

    private Default() {
    }
  }

  public static final Random getDefault() {
    return DEFAULT_INSTANCE;
  }
}
