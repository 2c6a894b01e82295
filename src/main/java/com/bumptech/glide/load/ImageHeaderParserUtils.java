/*
 * Runs a list of image header parsers over one image source until one gives a definite answer for
 * type, orientation or alpha. Each public entry wraps the source in a small callback that calls
 * one parser and then restores the source position. A shared runner walks the parsers in list
 * order and stops at the first non-default result. Sources are a markable InputStream reset to its
 * mark, a ByteBuffer rewound after each try, or a ParcelFileDescriptorRewinder rewound and
 * reopened as a fresh buffered stream for each parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

public abstract class ImageHeaderParserUtils {
  /**
   * Returns the first orientation other than -1; an empty list or no match gives -1. An
   * IOException from any parser ends the loop and propagates.
   */
  public static int runOrientationParsers(List parsers, OrientationParser parser)
      throws IOException {
    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser imageHeaderParser = (ImageHeaderParser) parsers.get(i);
      int orientation = parser.parse(imageHeaderParser);
      if (orientation != -1) {
        return orientation;
      }
    }
    return -1;
  }

  public static ImageHeaderParser.ImageType getImageType(
      List parsers,
      InputStream is,
      ArrayPool byteArrayPool)
      throws IOException {
    // A null stream yields UNKNOWN without asking any parser.
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    // Parsers rely on mark and reset, so a stream without them is wrapped in a pooled buffered
    // stream.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // The parameter is reassigned above and so cannot be captured; this final copy can.
    final InputStream markable = is;
    // Mark limit of 5 MiB so each parser can reset to the start.
    markable.mark(5242880);
    return runTypeParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(markable);
            } finally {
              // Resetting in finally puts the next parser back at the mark even if this one threw;
              // reading past the 5 MiB limit may invalidate the mark and make reset fail.
              markable.reset();
            }
          }
        });
  }

  public static ImageHeaderParser.ImageType getImageType(
      List parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return runTypeParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream bis = null;
            try {
              // Each parser gets a new FileInputStream on the freshly rewound descriptor, so no
              // mark is needed.
              bis =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getType(bis);
            } finally {
              if (bis != null) {
                // Gives the stream's buffer back to byteArrayPool for reuse.
                bis.release();
              }
              // Rewinds again so the next parser, or the caller, finds the descriptor at its
              // start.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static ImageHeaderParser.ImageType getImageType(
      List parsers,
      final ByteBuffer buffer)
      throws IOException {
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    return runTypeParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
            try {
              // Parsers read from the buffer's current position.
              return parser.getType(buffer);
            } finally {
              // Rewinding in finally returns the buffer to its start for the next parser and for
              // the caller.
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  /**
   * Returns the first type other than UNKNOWN; an empty list or all-UNKNOWN results give UNKNOWN.
   */
  public static ImageHeaderParser.ImageType runTypeParsers(
      List parsers,
      TypeParser parser)
      throws IOException {
    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser imageHeaderParser = (ImageHeaderParser) parsers.get(i);
      ImageHeaderParser.ImageType type = parser.parse(imageHeaderParser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  public static int getOrientation(
      List parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
      throws IOException {
    // Same reopen-and-rewind pattern as the descriptor version of getImageType, with byteArrayPool
    // also passed to the parser.
    return runOrientationParsers(
        parsers,
        new OrientationParser() {
          @Override
          public int parse(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream bis = null;
            try {
              bis =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getOrientation(bis, byteArrayPool);
            } finally {
              if (bis != null) {
                bis.release();
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static int getOrientation(
      List parsers,
      InputStream is,
      ArrayPool byteArrayPool)
      throws IOException {
    // A null stream returns -1, the same value as no parser succeeding.
    if (is == null) {
      return -1;
    }
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    final InputStream markable = is;
    markable.mark(5242880);
    return runOrientationParsers(
        parsers,
        new OrientationParser() {
          @Override
          public int parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(markable, byteArrayPool);
            } finally {
              markable.reset();
            }
          }
        });
  }

  public static int getOrientation(
      List parsers,
      final ByteBuffer buffer,
      final ArrayPool byteArrayPool)
      throws IOException {
    // A null buffer returns -1 as if no parser knew.
    if (buffer == null) {
      return -1;
    }
    return runOrientationParsers(
        parsers,
        new OrientationParser() {
          @Override
          public int parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(buffer, byteArrayPool);
            } finally {
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  public static boolean hasAlpha(
      List parsers,
      ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return runHasAlphaParsers(
        parsers,
        new AlphaParser() {
          @Override
          public boolean parse(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream bis = null;
            try {
              bis =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.hasAlpha(bis, byteArrayPool);
            } finally {
              if (bis != null) {
                bis.release();
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static boolean hasAlpha(
      List parsers,
      InputStream is,
      ArrayPool byteArrayPool)
      throws IOException {
    // A null stream reports no alpha.
    if (is == null) {
      return false;
    }
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    final InputStream markable = is;
    markable.mark(5242880);
    return runHasAlphaParsers(
        parsers,
        new AlphaParser() {
          @Override
          public boolean parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.hasAlpha(markable, byteArrayPool);
            } finally {
              markable.reset();
            }
          }
        });
  }

  public static boolean hasAlpha(
      List parsers,
      final ByteBuffer buffer,
      final ArrayPool byteArrayPool)
      throws IOException {
    // A null buffer reports no alpha.
    if (buffer == null) {
      return false;
    }
    return runHasAlphaParsers(
        parsers,
        new AlphaParser() {
          @Override
          public boolean parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.hasAlpha(buffer, byteArrayPool);
            } finally {
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  /**
   * Returns true as soon as any parser reports alpha; false from one parser just moves on, so
   * false comes back only when every parser says so, including for an empty list.
   */
  public static boolean runHasAlphaParsers(List parsers, AlphaParser parser)
      throws IOException {
    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser imageHeaderParser = (ImageHeaderParser) parsers.get(i);
      if (parser.parse(imageHeaderParser)) {
        return true;
      }
    }
    return false;
  }

  /**
   * These callbacks each apply one parser to one source, and any IOException they throw leaves the
   * runner and reaches the public caller.
   */
  public interface AlphaParser {
    boolean parse(ImageHeaderParser parser) throws IOException;
  }

  public interface OrientationParser {
    int parse(ImageHeaderParser parser) throws IOException;
  }

  public interface TypeParser {
    ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException;
  }
}
