/*
 * Stand-in for the simulator's native-interface API: conversion of the application's strings.
 */
package ej.sni;

import java.nio.charset.StandardCharsets;

public class SNI {

	private SNI() {
	}

	/**
	 * Returns the UTF-8 text up to the first 0 byte, or the whole array.
	 */
	public static String toJavaString(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) {
			length++;
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
}
