#version 300 es
layout(location = 2) in vec3 aParticlePosition;
layout(location = 3) in vec4 aParticleColor;
layout(location = 4) in float aParticleSize;
out vec4 vColor;

void main() {
    vColor = aParticleColor;
    gl_PointSize = aParticleSize;
    gl_Position = vec4(aParticlePosition, 1.0);
}
