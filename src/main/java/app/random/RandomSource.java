package app.random;

import java.io.Serializable;

import app.lang.ConstructorMarker;

public abstract class RandomSource {

  /**
   * Created before DEFAULT_INSTANCE is set. This only works because Default calls getDefault() on
   * each use, never in its constructor.
   */
  public static final Default DEFAULT = new Default(null);
  private static final RandomSource DEFAULT_INSTANCE;

  static {
    // Created once at class initialization; every Default call delegates to this instance.
    DEFAULT_INSTANCE = app.platform.PlatformSupport.INSTANCE.createRandomSource();
  }

  public abstract int nextInt();

  public abstract int nextIntBounded(int i);

  /** Delegates every call to the platform default source. */
  public static final class Default extends RandomSource implements Serializable {

    /**
     * The marker argument is ignored.
     */
    public Default(ConstructorMarker marker) {
      this();
    }

    @Override
    public int nextInt() {
      return getDefault().nextInt();
    }

    @Override
    public int nextIntBounded(int i) {
      return getDefault().nextIntBounded(i);
    }

    private Default() {
    }
  }

  public static final RandomSource getDefault() {
    return DEFAULT_INSTANCE;
  }
}
