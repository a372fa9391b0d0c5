/*
 * Holds shared byte sizes and the empty-string constant that BufferBuilder.getString returns for
 * zero-length strings.
 */
package com.game.params;

public class Constants {

    final static int SIZEOF_SHORT = Short.SIZE / 8;

    final static int SIZEOF_INT = Integer.SIZE / 8;

    final static int SIZEOF_DOUBLE = Double.SIZE / 8;

    final static int FILE_IDENTIFIER_LENGTH = 4;

    final static String empty = "";
}
