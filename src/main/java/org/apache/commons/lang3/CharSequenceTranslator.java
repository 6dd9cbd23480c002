package org.apache.commons.lang3;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Objects;

/**
 * Translates code points of {@link CharSequence}s to other forms.
 *
 * <p>The most frequently used forms are unescaped characters and escape sequences.</p>
 *
 * <p>This class provides an entry point to the CharSequence translation framework in the form of {@link #translate(CharSequence, Writer)}.
 * Typically, this will be the main API entry point for API clients.</p>
 *
 */
abstract class CharSequenceTranslator {

    /**
     * Translates the specified character sequence to a {@link String} using the {@link #translate(CharSequence, Writer)} method.
     *
     * <p>Note that calling this method may be inefficient for large data sets: use {@link #translate(CharSequence, Writer)} instead.</p>
     *
     * @param input CharSequence that is being translated.
     * @return String output of translation.
     */
    public final String translate(final CharSequence input) {
        if (input == null) {
            return null;
        }
        try {
            // Capacity is twice the input length to allow for growth from escaping. The
            // StringWriter grows past this if needed, and empty input starts at capacity 0.
            final StringWriter writer = new StringWriter(input.length() * 2);
            translate(input, writer);
            return writer.toString();
        } catch (final IOException ioe) {
            // this should never ever happen while writing to a StringWriter
            throw new UncheckedIOException(ioe);
        }
    }

    /**
     * Translate an input onto a Writer. This is intentionally final as its algorithm is tightly coupled with the abstract method of this class.
     *
     * @param input CharSequence that is being translated.
     * @param writer Writer to translate the text to.
     * @throws IOException if and only if the Writer produces an IOException.
     */
    public final void translate(final CharSequence input, final Writer writer) throws IOException {
        // The writer is checked before the input, so a null writer throws even when the input is
        // null.
        Objects.requireNonNull(writer, "writer");
        if (input == null) {
            return;
        }
        int pos = 0;
        final int len = input.length();
        while (pos < len) {
            final int consumed = translate(input, pos, writer);
            // When nothing is consumed, the character is copied as it stands. Position always
            // advances, so the loop cannot stall.
            if (consumed == 0) {
                final char c1 = input.charAt(pos);
                writer.write(c1);
                pos++;
                // Copy the low half of a surrogate pair along with its high half
                if (Character.isHighSurrogate(c1) && pos < len) {
                    final char c2 = input.charAt(pos);
                    if (Character.isLowSurrogate(c2)) {
                        writer.write(c2);
                        pos++;
                    }
                }
                continue;
            }
            // contract with translators is that they have to understand code points
            for (int pt = 0; pt < consumed; pt++) {
                // Converts consumed code points into chars. For example, consuming 2 over a
                // supplementary character followed by 'a' moves pos by 3: two chars for the
                // surrogate pair and one for 'a'.
                pos += Character.charCount(Character.codePointAt(input, pos));
            }
        }
    }

    /**
     * Translate an input onto a Writer. This method is called by {@link #translate(CharSequence, Writer)}, and
     * is intended to be implemented by subclasses of CharSequenceTranslator.
     *
     * @param input CharSequence that is being translated.
     * @param index Pointer to the current index in the input.
     * @param writer Writer to translate the text to.
     * @return The number of code points consumed, or zero if nothing was translated.
     * @throws IOException if and only if the Writer produces an IOException.
     */
    public abstract int translate(CharSequence input, int index, Writer writer) throws IOException;
}
