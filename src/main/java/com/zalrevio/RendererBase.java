package com.zalrevio;

/**
 * Contract for renderers; setColors takes the text, shadow and symbols colours and whether the
 * text is in the foreground.
 */
public abstract class RendererBase {

    abstract public void setSize(int width, int height);
    abstract public void setColors(int textColor, int shadowColor, int symbolsColor, boolean isForeground);
    abstract public void setMatrix(float[] matrix);
}
