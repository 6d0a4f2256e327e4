package app.shape;

import java.util.ArrayList;

import logging.Logger;

/**
 * Converts SVG path data to absolute commands and reverses the direction of absolute path data.
 */
public abstract class PathDataConverter {

  /**
   * Rounds via double, so 1.236 becomes 1.24.
   */
  private static float roundToHundredths(float f) {
    return (float) (Math.round(f * 100.0) / 100.0);
  }

  /**
   * The first element is the text before the first command, usually empty, which toAbsolutePath
   * skips. "M10,20l5-5" gives ["", "M10 20 ", "l5 -5"].
   */
  private static String[] tokenize(String text) {
    // Put a pipe character before each command letter, then split into one
    // token per command.
    return normalizeSpacing(text).replaceAll("([a-zA-Z])\\s?", "|$1").split("\\|");
  }

  /**
   * The three minus steps turn "5-5" into "5 -5" and join "- 5" into "-5". "M10,20l5-5" becomes "M
   * 10 20 l 5 -5".
   */
  private static String normalizeSpacing(String path) {
    // Turn separators into spaces, keep minus signs attached to their numbers
    // and pad command letters with spaces.
    return path.replaceAll("[,\n\r]", " ").replaceAll("-", " - ").replaceAll("-\\s+", "-").replaceAll("([a-zA-Z])", " $1 ").replaceAll("\\s+", " ")
        .trim();
  }

  /**
   * Expects only the absolute M, A, C, Q, L and Z that toAbsolutePath emits. Each command's tokens
   * are pushed in reverse, with the letter before its end point. Reading the list backward then
   * puts each letter before the previous end point, which becomes the segment's new destination.
   * "M 0 0 L 10 0 L 10 10 Z" becomes "M  10 10 L 10 0 L 0 0 Z".
   */
  private static String reverseSubpath(String subpath) {
    String[] tok = normalizeSpacing(subpath).split(" ");
    String s, i0, i1, i2, i3, i4, i5, i6, op;
    int vertex, vc;
    float f;
    ArrayList<String> coords;

    vc = tok.length;
    vertex = 0;
    coords = new ArrayList<String>();

    while (vertex < vc) {
      op = tok[vertex];

      // All of the op strings have been trimmed, so we don't need to compare
      // them for trailing whitespace.
      if ("M".equals(op)) {
        // Skip the command, and reverse the coordinates.
        i0 = tok[vertex + 1];
        i1 = tok[vertex + 2];
        coords.add(i1);
        coords.add(i0);
        vertex += 3;
      } else if ("A".equals(op)) {
        i0 = tok[vertex + 1];
        i1 = tok[vertex + 2];
        i2 = tok[vertex + 3];
        i3 = tok[vertex + 4];
        f = 0.0f;

        // Inspect the sweep flag; a broken value counts as 0.
        try {
          f = Float.parseFloat(tok[vertex + 5]);
        } catch (Throwable th) {
        }

        // The path direction is reversed, so the sweep flag is flipped.
        i4 = ((int) f > 0) ? "0" : "1";
        i5 = tok[vertex + 6];
        i6 = tok[vertex + 7];
        // Add the flipped sweep flag, large-arc flag, x-rotation, y-radius,
        // x-radius, the command, then the end point y and x.
        coords.add(i4);
        coords.add(i3);
        coords.add(i2);
        coords.add(i1);
        coords.add(i0);
        coords.add(op);
        coords.add(i6);
        coords.add(i5);
        vertex += 8;
      } else if ("C".equals(op)) {
        i0 = tok[vertex + 1];
        i1 = tok[vertex + 2];
        i2 = tok[vertex + 3];
        i3 = tok[vertex + 4];
        i4 = tok[vertex + 5];
        i5 = tok[vertex + 6];
        // Control points go before the letter and the end point after it, so the reversed curve
        // runs C c2 c1 to the previous end point.
        coords.add(i1);
        coords.add(i0);
        coords.add(i3);
        coords.add(i2);
        coords.add(op);
        coords.add(i5);
        coords.add(i4);
        vertex += 7;
      } else if ("Q".equals(op)) {
        // Q is the quadratic equivalent of cubic C.
        i0 = tok[vertex + 1];
        i1 = tok[vertex + 2];
        i2 = tok[vertex + 3];
        i3 = tok[vertex + 4];
        coords.add(i1);
        coords.add(i0);
        coords.add(op);
        coords.add(i3);
        coords.add(i2);
        vertex += 5;
      } else if ("L".equals(op)) {
        i0 = tok[vertex + 1];
        i1 = tok[vertex + 2];
        coords.add(op);
        coords.add(i1);
        coords.add(i0);
        vertex += 3;
      } else if ("Z".equals(op)) {
        // The leading space lets a final Z be appended straight after the last coordinate.
        coords.add(" Z");
        ++vertex;
      } else {
        s = "";

        // Logs up to three tokens either side and marks the bad one with >[ ]<. That token is
        // skipped and parsing goes on.
        for (int n = (vertex - 3); n <= (vertex + 3); ++n) {
          if ((n >= 0) && (n < vc)) {
            if (n == vertex)
              s += ">[";
            s += " " + tok[n] + " ";
            if (n == vertex)
              s += "]<";
          }
        }

        Logger.info(PathDataConverter.class, "Expected absolute SVG path command. At vertex " + vertex + " (" + s + ")."
            + " Either the path command is not an absolute path, or the path has become corrupted."
            + " Please check the data string.");
        ++vertex;
      }
    }

    int sz = coords.size();

    String pathData = "";

    if (sz > 0) {
      // Emit the collected tokens in reverse order.
      StringBuilder d = new StringBuilder();
      String lastZ, cmd;

      d.append("M ");
      lastZ = "";
      // Only a Z at the very end is moved; the leading M takes the last end point.
      if (coords.get(sz - 1).contains("Z")) {
        // Move a trailing Z to the end of the reversed path
        lastZ = coords.remove(sz - 1);
        --sz;
      }
      for (vertex = sz - 1; vertex >= 0; --vertex) {
        cmd = coords.get(vertex);
        if (vertex < sz)
          d.append(" ");
        d.append(cmd);
      }
      d.append(lastZ);
      pathData = d.toString();
    }

    return pathData;
  }

  /**
   * Converts path data to absolute commands and reverses it so that it will paint backwards. Each
   * subpath is reversed on its own.
   */
  public static String reversePathData(String pathData) {
    pathData = toAbsolutePath(pathData);

    String[] sub;

    // Splitting on M leaves the text before the first M as element 0, so exactly two elements
    // means one subpath. Path data without any M yields an empty result.
    sub = pathData.replaceAll("M", "|M").split("\\|");

    if (sub.length == 2) {
      // If a single subpath is encountered,
      // immediately reverse it
      pathData = reverseSubpath(pathData);
    } else {
      // Else, skip the first member in the array,
      // since it is the text before the first M. Reverse each subpath,
      // and then reassemble them.
      StringBuilder d = new StringBuilder();
      for (int i = 1; i < sub.length; ++i) {
        if (i > 1)
          d.append(" ");
        d.append(reverseSubpath(sub[i].trim()));
      }
      pathData = d.toString();
    }

    return pathData;
  }

  private static String toAbsolutePath(String pathData) {
    // Output uses only absolute M, L, A, C, Q and Z. h and v become L, s becomes C and t becomes
    // Q, with every coordinate rounded to hundredths.
    StringBuilder a = new StringBuilder();
    // Convert SVG path commands from relative to absolute.
    String[] coords = tokenize(pathData);
    int coordsCount = coords.length;

    float curx = 0.0f;
    float cury = 0.0f;
    float subx = 0.0f;
    float suby = 0.0f;
    float c1x = 0.0f;
    float c1y = 0.0f;
    float c2x = 0.0f;
    float c2y = 0.0f;
    float a2x, a2y;
    float a0, a1, a3, a4;
    String prev = "";
    // iterate through the commands, converting them to absolute
    // coordinates
    for (int cc = 1; cc < coordsCount; ++cc) {
      String command = coords[cc];
      String type = command.substring(0, 1);
      String token = type.toLowerCase();
      // For z the remainder is empty and parses as a single 0, which is never read.
      String fill = command.replace(type, "").trim();

      String[] data = fill.split(" ");
      float[] c = new float[data.length];

      // Convert from string to float
      for (int i = 0; i < data.length; ++i)
        try {
          // An unparsable number counts as 0.
          c[i] = Float.parseFloat(data[i]);
        } catch (Throwable th) {
          c[i] = 0.0f;
        }

      switch(token) {
        case "a":
          // Each arc of the command consumes seven values; the flags become 0 or 1.
          for (int ce = 0; ce < data.length; ce += 7) {
            a0 = c[ce];
            a1 = c[ce + 1];
            a2x = c[ce + 2];
            a3 = ((int) c[ce + 3] > 0) ? 1 : 0;
            a4 = ((int) c[ce + 4] > 0) ? 1 : 0;

            float a6x;
            float a6y;

            if ("a".equals(type)) {
              // A relative arc offsets only its end point; radii and rotation are kept as given.
              a6x = curx + c[ce + 5];
              a6y = cury + c[ce + 6];
            } else {
              a6x = c[ce + 5];
              a6y = c[ce + 6];
            }

            a0 = roundToHundredths(a0);
            a1 = roundToHundredths(a1);
            a2x = roundToHundredths(a2x);
            curx = roundToHundredths(a6x);
            cury = roundToHundredths(a6y);

            a.append(" A " + a0 + " " + a1 + " " + a2x + " " + (int) a3 + " " + (int) a4 + " " + curx + " " + cury);
          }
          break;
        case "c":
          // Values are read in groups of six, so their count must be a multiple of six. Relative
          // points all offset from the current point at the start of each segment.
          for (int ce = 0; ce < data.length; ce += 6) {
            if ("c".equals(type)) {
              a0 = c[ce] + curx;
              a1 = c[ce + 1] + cury;
              a2x = c[ce + 2] + curx;
              a2y = c[ce + 3] + cury;
              a3 = curx + c[ce + 4];
              a4 = cury + c[ce + 5];
            } else {
              a0 = c[ce];
              a1 = c[ce + 1];
              a2x = c[ce + 2];
              a2y = c[ce + 3];
              a3 = c[ce + 4];
              a4 = c[ce + 5];
            }

            c1x = roundToHundredths(a0);
            c1y = roundToHundredths(a1);
            c2x = roundToHundredths(a2x);
            c2y = roundToHundredths(a2y);
            curx = roundToHundredths(a3);
            cury = roundToHundredths(a4);

            a.append(" C " + c1x + " " + c1y + " " + c2x + " " + c2y + " " + curx + " " + cury);
          }
          break;
        case "h":
          // h, and v are single dimension.
          for (int ce = 0; ce < data.length; ++ce) {
            a0 = "h".equals(type) ? (curx + c[ce]) : c[ce];

            curx = roundToHundredths(a0);

            a.append(" L " + curx + " " + cury);
          }
          break;
        case "l":
          for (int ce = 0; ce < data.length; ce += 2) {
            if ("l".equals(type)) {
              a0 = curx + c[ce];
              a1 = cury + c[ce + 1];
            } else {
              a0 = c[ce];
              a1 = c[ce + 1];
            }

            curx = roundToHundredths(a0);
            cury = roundToHundredths(a1);

            a.append(" L " + curx + " " + cury);
          }
          break;
        case "m":
          if ("m".equals(type)) {
            a0 = curx + c[0];
            a1 = cury + c[1];
          } else {
            a0 = c[0];
            a1 = c[1];
          }

          subx = roundToHundredths(a0);
          suby = roundToHundredths(a1);

          // No space after M; the spacing step in reverseSubpath separates it again.
          a.append(" M" + subx + " " + suby);
          // From (10,10), "m 1 1 2 2" gives "M11.0 11.0 L 13.0 13.0".
          if (data.length > 2) {
            curx = subx;
            cury = suby;
            // Further coordinate pairs are implicit line commands.
            for (int ce = 2; ce < data.length; ce += 2) {
              if ("m".equals(type)) {
                a0 = curx + c[ce];
                a1 = cury + c[ce + 1];
              } else {
                a0 = c[ce];
                a1 = c[ce + 1];
              }

              curx = roundToHundredths(a0);
              cury = roundToHundredths(a1);

              a.append(" L " + curx + " " + cury);
            }
          } else {
            curx = subx;
            cury = suby;
          }
          break;
        case "q":
          for (int ce = 0; ce < data.length; ce += 4) {
            if ("q".equals(type)) {
              a0 = c[ce] + curx;
              a1 = c[ce + 1] + cury;
              a2x = curx + c[ce + 2];
              a2y = cury + c[ce + 3];
            } else {
              a0 = c[ce];
              a1 = c[ce + 1];
              a2x = c[ce + 2];
              a2y = c[ce + 3];
            }

            c1x = roundToHundredths(a0);
            c1y = roundToHundredths(a1);
            curx = roundToHundredths(a2x);
            cury = roundToHundredths(a2y);

            a.append(" Q " + c1x + " " + c1y + " " + curx + " " + cury);
          }
          break;
        case "s":
          // Each segment consumes four values. With current point (10,10) and previous second
          // control (8,6), the reflected first control is (12,14).
          for (int ce = 0; ce < data.length; ce += 4) {
            // After c or s the first control point reflects the previous second
            // control point about the current point; otherwise it is the current point.
            if (ce > 0 || "c".equals(prev) || "s".equals(prev)) {
              a0 = curx - c2x + curx;
              a1 = cury - c2y + cury;
            } else {
              a0 = curx;
              a1 = cury;
            }
            if ("s".equals(type)) {
              a2x = c[ce] + curx;
              a2y = c[ce + 1] + cury;
              a3 = curx + c[ce + 2];
              a4 = cury + c[ce + 3];
            } else {
              a2x = c[ce];
              a2y = c[ce + 1];
              a3 = c[ce + 2];
              a4 = c[ce + 3];
            }

            c1x = roundToHundredths(a0);
            c1y = roundToHundredths(a1);
            c2x = roundToHundredths(a2x);
            c2y = roundToHundredths(a2y);
            curx = roundToHundredths(a3);
            cury = roundToHundredths(a4);

            a.append(" C " + c1x + " " + c1y + " " + c2x + " " + c2y + " " + curx + " " + cury);
          }
          break;
        case "t":
          for (int ce = 0; ce < data.length; ce += 2) {
            // After q or t the control point reflects the previous one about the current point;
            // otherwise it is the current point.
            if (ce > 0 || "q".equals(prev) || "t".equals(prev)) {
              a0 = curx - c1x + curx;
              a1 = cury - c1y + cury;
            } else {
              a0 = curx;
              a1 = cury;
            }
            if ("t".equals(type)) {
              a2x = curx + c[ce];
              a2y = cury + c[ce + 1];
            } else {
              a2x = c[ce];
              a2y = c[ce + 1];
            }

            c1x = roundToHundredths(a0);
            c1y = roundToHundredths(a1);
            curx = roundToHundredths(a2x);
            cury = roundToHundredths(a2y);

            a.append(" Q " + c1x + " " + c1y + " " + curx + " " + cury);
          }
          break;
        case "v":
          // h, and v are single dimension.
          for (int ce = 0; ce < data.length; ++ce) {
            a1 = "v".equals(type) ? (cury + c[ce]) : c[ce];

            cury = roundToHundredths(a1);

            a.append(" L " + curx + " " + cury);
          }
          break;
        case "z":
          a.append(" Z");
          // Closing returns the current point to the subpath start, so later relative commands
          // start there.
          cury = suby;
          suby = cury;
          curx = subx;
          subx = curx;
          break;
      }
      prev = token;
    }

    return a.toString().trim();
  }
}
