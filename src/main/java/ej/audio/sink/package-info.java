@NullMarked
package ej.audio.sink;

import org.jspecify.annotations.NullMarked;
