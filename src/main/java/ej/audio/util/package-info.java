/**
 * Treats every type use in this package as non-null unless annotated otherwise.
 */
@NullMarked
package ej.audio.util;

import org.jspecify.annotations.NullMarked;
