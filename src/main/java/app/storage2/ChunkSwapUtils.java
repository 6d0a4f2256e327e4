package app.storage2;

/** String utilities swapping substrings. */
public abstract class ChunkSwapUtils {
	/**
	 * Appends the source with the two 5-character halves of every full 10-character chunk swapped; the remaining
	 * characters are appended unchanged.
	 * 
	 * <pre>
	 * Q[0,  5) -> Q[5, 10)
	 * Q[5, 10) -> Q[0,  5)
	 * Q[10, 15) -> Q[15, 20) ...
	 * </pre>
	 */
	public static void appendChunkSwapped(final StringBuilder out, final String src) {
		final int srcLen = src.length();
		// E.g. 23 characters give two swapped chunks and 3 characters copied unchanged.
		final int chunks = srcLen / 10;
		final int rem = chunks * 10;
		final int remLen = srcLen - rem;
		for (int i = 0; i < chunks; ++i) {
			final int pos = i * 10;
			final int pos5 = pos + 5;
			final int pos10 = pos5 + 5;
			out.append(src.substring(pos5, pos10)).append(src.substring(pos, pos5));
		}
		if (remLen > 0) out.append(src.substring(rem));
	}

}
