precision mediump float;
varying vec2 texturePoint;
uniform SAMPLER_TYPE cameraTexture;
uniform vec2 pixelStep;

// A gentle smoothing: the pixel blended with its four neighbours.
void main() {
    vec4 centre = texture2D(cameraTexture, texturePoint);
    vec4 around = texture2D(cameraTexture, texturePoint + vec2(pixelStep.x, 0.0))
        + texture2D(cameraTexture, texturePoint - vec2(pixelStep.x, 0.0))
        + texture2D(cameraTexture, texturePoint + vec2(0.0, pixelStep.y))
        + texture2D(cameraTexture, texturePoint - vec2(0.0, pixelStep.y));
    gl_FragColor = vec4(mix(centre.rgb, around.rgb * 0.25, 0.35), centre.a);
}
