/**
 * Marks android.util null-marked, so JSpecify treats unannotated type usages as non-null.
 */
@NullMarked
package android.util;

import org.jspecify.annotations.NullMarked;
