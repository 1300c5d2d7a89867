/*
 * Decodes every image of an ICO stream once, in the constructor, and returns them by position;
 * List.get throws for an index outside them.
 */
package com.mimerel.desk;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * The images of a Windows icon file.
 */
public class Ico {

	private final List<BufferedImage> images;

	public Ico(InputStream in) throws IOException {
		images = ICODecoder.read(in);
	}

	public Image getImage(int index) {
		return images.get(index);
	}
}
