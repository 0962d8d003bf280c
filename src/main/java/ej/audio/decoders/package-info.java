@NullMarked
package ej.audio.decoders;

import org.jspecify.annotations.NullMarked;
