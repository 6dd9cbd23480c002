package org.apache.commons.lang3;

import java.io.IOException;
import java.io.Writer;

/**
 * Executes a sequence of translators one after the other. Execution ceases when one of the translators reports success.
 */
class AggregateTranslator extends CharSequenceTranslator {

    private final CharSequenceTranslator[] translators;

    /**
     * Specify the translators to be used at creation time.
     *
     * @param translators CharSequenceTranslators to aggregate
     */
    public AggregateTranslator(final CharSequenceTranslator... translators) {
        // The array is copied, so later changes to the caller's array cannot change which
        // translators run or their order.
        this.translators = ArrayUtils.clone(translators);
    }

    /**
     * The first translator to consume code points from the input is the 'winner'.
     * Execution stops with the number of consumed code points being returned.
     *
     * @param input CharSequence that is being translated
     * @param index Pointer to the current index in the input
     * @param out   Writer to translate the text to
     * @return The number of code points consumed
     */
    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // Order matters: an earlier translator wins over a later one at the same index. A
        // translator that returns 0 must write nothing, or its output is followed by the next
        // translator's output.
        for (final CharSequenceTranslator translator : translators) {
            final int consumed = translator.translate(input, index, out);
            if (consumed != 0) {
                return consumed;
            }
        }
        // Zero, which is also the result for an empty translator list, tells the caller to copy
        // the current character unchanged.
        return 0;
    }
}
