precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D sRainbowTexture;
uniform sampler2D sScreenTexture;
uniform float uTopAlpha;

void main() {
    vec4 screen = texture2D(sScreenTexture, vTexCoord);
    vec4 rainbow = texture2D(sRainbowTexture, vTexCoord);
    gl_FragColor = mix(screen, rainbow, rainbow.a * uTopAlpha);
}
