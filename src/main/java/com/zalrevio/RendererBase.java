package com.zalrevio;

/**
 * Contract for renderers; draw takes the segment index, segment count, background index and
 * whether a TextureView is the target.
 */
public abstract class RendererBase {

    abstract public void setSize(int width, int height);
    abstract public void draw(int segment, int segmentsNumber, int backIndex, boolean textureView);
    abstract public void setMatrix(float[] matrix);
}
