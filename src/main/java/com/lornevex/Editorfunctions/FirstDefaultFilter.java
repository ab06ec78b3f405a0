/*
 * A VideoFilter that pairs the default vertex shader with a pass-through fragment shader sampling
 * a samplerExternalOES, which GLSL accepts only after the OES extension directive placed first;
 * the EffectType shaders sample a plain sampler2D instead.
 */
package com.lornevex.Editorfunctions;

/**
 * The first stage of the preview's default: copies the decoder's external video texture into an
 * ordinary texture, unchanged.
 */
public class FirstDefaultFilter extends VideoFilter {

    public FirstDefaultFilter() {
        super(DEFAULT_VERTEX_SHADER,
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying highp vec2 vTextureCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                        + "}\n");
    }
}
