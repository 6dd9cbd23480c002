package org.apache.commons.lang3;

import java.io.IOException;
import java.io.Writer;

/**
 * Helper subclass to CharSequenceTranslator to allow for translations that will replace up to one character at a time.
 */
abstract class CodePointTranslator extends CharSequenceTranslator {

    /**
     * Implementations should implement this method to perform the translation.
     *
     * @param codePoint int character input to translate
     * @param writer Writer to optionally push the translated output to
     * @return boolean as to whether translation occurred or not
     * @throws IOException if and only if the Writer produces an IOException
     */
    public abstract boolean translate(int codePoint, Writer writer) throws IOException;

    /**
     * Translates the code point at the index using {@link #translate(int, Writer)}; 1 if translation occurred, 0 otherwise.
     * @param input CharSequence that is being translated.
     * @param index Pointer to the current index in the input.
     * @param writer Writer to translate the text to.
     * @return The number of code points consumed.
     * @throws IOException if and only if the Writer produces an IOException.
     */
    @Override
    public final int translate(final CharSequence input, final int index, final Writer writer) throws IOException {
        // When index sits on a high surrogate followed by a low one, codePointAt reads the whole
        // pair. The subclass then sees one code point, and returning 1 makes the caller skip both
        // chars. An unpaired surrogate is passed on unchanged.
        return translate(Character.codePointAt(input, index), writer) ? 1 : 0;
    }


}
