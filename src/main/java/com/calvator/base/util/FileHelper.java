/*
 * Writes a whole string to a path in the named charset, creating missing parent folders first, and
 * rethrows I/O failures unchecked.
 */
package com.calvator.base.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The Class FileHelper
 */
public class FileHelper {

	/**
	 * Writes the text to the file in the given charset, making the parent folders when they are missing.
	 */
	public static void writeToFile(String fileName, String content, String charsetName) {
		try {
			Path path = Path.of(fileName);
			// A bare file name such as swagger.json has no parent, so there is no folder to
			// create.
			if (path.getParent() != null) {
				Files.createDirectories(path.getParent());
			}
			Files.writeString(path, content, Charset.forName(charsetName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
