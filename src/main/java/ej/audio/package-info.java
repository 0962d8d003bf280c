@NullMarked
package ej.audio;

import org.jspecify.annotations.NullMarked;
