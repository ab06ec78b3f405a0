/*
 * Each constant holds a complete GLSL fragment shader, assembled once in the constructor from a
 * shared header and the constant's body. createFilter pairs it with VideoFilter's default vertex
 * shader, and createEffectList returns the constants in declaration order, which EffectAdapter's
 * thumbnails must follow.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The video effects, in the order of their thumbnails in assets/Thumb/.
 */
public enum EffectType {
    NONE("  gl_FragColor = color;\n"),
    GRAYSCALE("  gl_FragColor = vec4(vec3(dot(color.rgb, vec3(0.299, 0.587, 0.114))), color.a);\n"),
    SEPIA("  gl_FragColor = vec4(clamp(vec3(\n"
            + "      dot(color.rgb, vec3(0.393, 0.769, 0.189)),\n"
            + "      dot(color.rgb, vec3(0.349, 0.686, 0.168)),\n"
            + "      dot(color.rgb, vec3(0.272, 0.534, 0.131))), 0.0, 1.0), color.a);\n"),
    INVERT("  gl_FragColor = vec4(1.0 - color.rgb, color.a);\n"),
    /**
     * With d the distance from the texture centre, d up to 0.3 keeps the colour, d from 0.75 gives
     * black, and d of 0.5 keeps about 58% of it.
     */
    VIGNETTE("  float d = distance(vTextureCoord, vec2(0.5));\n"
            + "  gl_FragColor = vec4(color.rgb * (1.0 - smoothstep(0.3, 0.75, d)), color.a);\n");

    private final String fragmentShader;

    EffectType(String body) {
        // each effect reads the frame's colour, then writes its own
        this.fragmentShader = "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "void main() {\n"
                + "  lowp vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + body
                + "}\n";
    }

    public static List<EffectType> createEffectList() {
        // values() builds a new array on each call, and the list over it is fixed-size.
        return Arrays.asList(values());
    }

    public static VideoFilter createFilter(EffectType type, Context context) {
        return new VideoFilter(VideoFilter.DEFAULT_VERTEX_SHADER, type.fragmentShader);
    }

    public static EffectSettings createSettings(EffectType type) {
        return new EffectSettings(type);
    }
}
