/*
 * Holds one tile's bitmap with its x, y position, pixel width and height, and level, all in public
 * fields.
 */
package com.esri.map;

import java.awt.image.BufferedImage;

/**
 * @exclude
 */
class ImageTile {
	public int x;
	public int y;
	public int width;
	public int height;
	public int level;
	public BufferedImage image;
	ImageTile(int x, int y, int width, int height, int level, BufferedImage image) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.level = level;
		this.image = image;
	}
}
