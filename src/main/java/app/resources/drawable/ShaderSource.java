package app.resources.drawable;

import com.hihonor.android.instantshare.R;

/**
 * The GLSL sources of the one-touch light effect, as raw resources.
 */
public final class ShaderSource {
    public static final int sceneVertex = R.raw.scene_vertex;
    public static final int sceneFragmentDefault = R.raw.scene_fragment_default;
    public static final int sceneFragmentSecondary = R.raw.scene_fragment_secondary;
    public static final int particleVertex = R.raw.particle_vertex;
    public static final int particleFragment = R.raw.particle_fragment;

    private ShaderSource() {
    }
}
