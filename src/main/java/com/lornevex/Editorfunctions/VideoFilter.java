/*
 * Holds an immutable pair of shader source strings. The no-argument constructor pairs the two
 * defaults, which pass each texel through unchanged. The two-argument constructor takes any pair,
 * so an effect need only supply a fragment shader that reads sTexture at vTextureCoord.
 */
package com.lornevex.Editorfunctions;

/**
 * A GL filter: the vertex and fragment shader sources that draw each video frame. The plain
 * filter draws the frame unchanged; an effect's filter has a fragment shader that does the
 * effect on the frame's texture, sTexture, at vTextureCoord.
 */
public class VideoFilter {

    /**
     * Passes each position through as is and hands the first two texture coordinates on as
     * vTextureCoord. A custom fragment shader must declare that varying under the same name.
     */
    public static final String DEFAULT_VERTEX_SHADER =
            "attribute highp vec4 aPosition;\n"
                    + "attribute highp vec4 aTextureCoord;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = aTextureCoord.xy;\n"
                    + "}\n";

    /**
     * Samples sTexture at the interpolated coordinate and writes the colour out unchanged.
     */
    public static final String DEFAULT_FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "uniform lowp sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    private final String vertexShader;
    private final String fragmentShader;

    public VideoFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public VideoFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }
}
