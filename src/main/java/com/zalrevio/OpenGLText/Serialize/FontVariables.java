package com.zalrevio.OpenGLText.Serialize;

import java.io.Serializable;

/**
 * Font atlas metrics kept as a Serializable object; changing or reordering fields breaks reading
 * objects stored under this serialVersionUID.
 */
public class FontVariables implements Serializable {

	private static final long serialVersionUID = -7898765989954021034L;

	private int cellWidth, cellHeight; // the width, height of each cell in the font image
	private int padX, padY; // the x, y padding of each cell in the font image
	/**
	 * Shared by reference: getter and setter neither copy nor check length, so outside edits
	 * change this object.
	 */
	private float[] charWidths; // stores the actual width of each character
	private float fontHeight;
	private int textureSize;
	/**
	 * Fields start as 0 and charWidths as null until the setters run.
	 */
	public FontVariables(){
	}
	public int getCellHeight() {
		return cellHeight;
	}
	public int getCellWidth() {
		return cellWidth;
	}
	public float[] getCharWidths() {
		return charWidths;
	}
	public float getFontHeight() {
		return fontHeight;
	}
	public int getPadX() {
		return padX;
	}
	public int getPadY() {
		return padY;
	}
	public int getTextureSize() {
		return textureSize;
	}
	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}
	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}
	public void setCharWidths(float[] charWidths) {
		this.charWidths = charWidths;
	}
	public void setFontHeight(float fontHeight) {
		this.fontHeight = fontHeight;
	}
	public void setPadX(int padX) {
		this.padX = padX;
	}
	public void setPadY(int padY) {
		this.padY = padY;
	}
	public void setTextureSize(int textureSize) {
		this.textureSize = textureSize;
	}

}
