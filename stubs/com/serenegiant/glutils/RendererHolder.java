// Stand-in for serenegiant glutils' RendererHolder (see AbstractRendererHolder).
package com.serenegiant.glutils;

public final class RendererHolder extends AbstractRendererHolder {
    public RendererHolder(int width, int height, Object callback) {
        super(width, height);
    }
}
